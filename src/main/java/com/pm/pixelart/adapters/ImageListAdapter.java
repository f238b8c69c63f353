/*
 * Builds and shows the thumbnail grid for one gallery tab, and lets the user delete saved works on
 * the "my_works" and "selfie" tabs. updateData picks one of three loaders by tab name, sorts the
 * result, swaps it into assetFiles and notifies the RecyclerView between onLoadStart and
 * onLoadEnd. onBindViewHolder draws each picture in grey, lays its saved "mod" PNG over it when
 * one exists, and shows a lock icon by the "yxy" or "bxb" marker in the file name. A long press
 * asks for confirmation, then deleteWork removes the files and the preference entry and reports
 * through onItemRemoved. Both listeners are called without null checks, so they must be set before
 * updateData runs or an item is tapped.
 */
package com.pm.pixelart.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pm.pixelart.R;
import com.pm.pixelart.models.Helper;
import com.pm.pixelart.models.ImageFile;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Grid of pictures for one tab: an "x_" asset folder, "my_works" or "selfie". Built off the main
 * thread, so the constructor only stores its arguments; updateData (main thread) fills the list.
 */
public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ViewHolder> {

    /**
     * Lets the owner react to the start and end of each reload done by updateData.
     */
    public interface OnLoadedListener {
        void onLoadStart();
        void onLoadEnd();
    }

    /**
     * Receives taps on items, and word that a work was deleted so the owner can react.
     */
    public interface OnItemClickListener {
        void onItemClick(ImageFile file_name);
        void onItemRemoved();
    }

    /**
     * Current items in display order. updateData replaces the whole list, and deleteWork removes
     * single entries; the click handlers read it by adapter position.
     */
    public List<ImageFile> assetFiles = new ArrayList<>();

    private final Activity activity;
    private final Helper helper;
    /**
     * Chooses which loader runs. Its value when a holder is created also decides whether that item
     * gets the delete long press.
     */
    private String tabName;
    private OnLoadedListener onLoadedListener;
    private OnItemClickListener onItemClickListener;

    public ImageListAdapter(Activity activity, String tabName) {
        this.activity = activity;
        this.tabName = tabName;
        // Made once per adapter and used in onBindViewHolder to decide the lock icons.
        this.helper = new Helper(activity);
    }

    public void setOnLoadedListener(OnLoadedListener listener) {
        onLoadedListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Reloads the files of tabName. onLoadEnd is always called, since the window stays untouchable
     * until then.
     */
    public void updateData(String tabName) {
        onLoadedListener.onLoadStart();
        this.tabName = tabName;

        List<ImageFile> files = new ArrayList<>();
        // Names are matched ignoring case; any name other than the two user tabs is treated as an
        // asset folder such as "x_animals".
        if (tabName.equalsIgnoreCase("my_works"))
            loadMyWorks(files);
        else if (tabName.equalsIgnoreCase("selfie"))
            loadSelfies(files);
        else
            loadAssets(files);
        // ImageFile orders newest first.
        Collections.sort(files);
        // The list is built separately and assigned in one step, just before the change is
        // announced.
        assetFiles = files;

        notifyDataSetChanged();
        onLoadedListener.onLoadEnd();
    }

    private void loadAssets(List<ImageFile> files) {
        // File names may carry a release day as "date(dd.MM.yyyy)". The text between "date(" and
        // the next ')' is parsed, since start + 5 skips the five characters of "date(".
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        Date now = new Date();
        try {
            for (String name : activity.getAssets().list(tabName)) {
                if (!name.endsWith(".png"))
                    continue;
                Date date = null;
                int start = name.indexOf("date(");
                // Both the marker and a closing bracket after it must be present. Otherwise, or
                // when the text fails to parse, the picture counts as undated and is always
                // listed.
                if (start >= 0 && name.indexOf(')', start) > 0) {
                    try {
                        date = format.parse(name.substring(start + 5, name.indexOf(')', start)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (date == null) {
                    files.add(new ImageFile(name, tabName, "assets"));
                } else if (!date.after(now)) {
                    // The date parses to that day's midnight, so a picture dated today shows and
                    // later ones wait for their day.
                    files.add(new ImageFile(name, tabName, "assets", date));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works are the mod_ files under files/my_works/<folder>; each item is the asset picture the
     * work was painted on.
     */
    private void loadMyWorks(List<ImageFile> files) {
        // One subfolder per asset folder, each holding "mod_<name>" files. listFiles gives null
        // when the folder is missing, which leaves the tab empty.
        File[] folders = new File(activity.getFilesDir(), "my_works").listFiles();
        if (folders == null)
            return;
        for (File folder : folders) {
            File[] works = folder.listFiles();
            if (works == null)
                continue;
            for (File work : works) {
                // Dropping the four-character "mod_" prefix gives the asset name, so "mod_cat.png"
                // in folder "x_animals" lists "cat.png" from that asset folder. The file's last
                // change time becomes its date, so recently painted works sort first.
                if (work.getName().startsWith("mod_"))
                    files.add(new ImageFile(work.getName().substring(4), folder.getName(), "assets", new Date(work.lastModified())));
            }
        }
    }

    private void loadSelfies(List<ImageFile> files) {
        // QuantizeActivity writes here and expects the folder to exist.
        File folder = new File(activity.getFilesDir(), "selfie");
        folder.mkdirs();
        File[] selfies = folder.listFiles();
        if (selfies == null)
            return;
        for (File selfie : selfies) {
            // palette_selfie_N.png and mod_selfie_N.png belong to selfie_N.png.
            if (selfie.getName().startsWith("selfie_") && selfie.getName().endsWith(".png"))
                files.add(new ImageFile(selfie.getName(), folder.getAbsolutePath(), "selfie", new Date(selfie.lastModified())));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the holder was bound,
                // because removals shift items. NO_POSITION occurs while the item is being
                // removed, and the click is then ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                    onItemClickListener.onItemClick(assetFiles.get(position));
            }
        });

        // Only the user's own tabs allow deletion; asset tabs get plain clicks.
        if (tabName.equalsIgnoreCase("my_works") || tabName.equalsIgnoreCase("selfie")) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return false;
                    askDelete(assetFiles.get(position));
                    return true;
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ImageFile file = assetFiles.get(position);

        // The source picture is drawn without smoothing, and saturation 0 turns it grey.
        BitmapDrawable grey = pixelDrawable(Helper.loadImageFile(activity, file));
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        grey.setColorFilter(new ColorMatrixColorFilter(cm));

        // The saved work, if any, is drawn over the grey picture.
        File mod = new File(Helper.getSavedResultPath(activity, file, "mod"));
        if (mod.exists()) {
            BitmapDrawable work = pixelDrawable(BitmapFactory.decodeFile(mod.getPath()));
            // LayerDrawable draws its layers in array order, so the work lies on top. Its
            // unpainted cells are transparent, which lets the grey picture show through.
            holder.thumbnail.setImageDrawable(new LayerDrawable(new Drawable[]{grey, work}));
        } else {
            holder.thumbnail.setImageDrawable(grey);
        }

        // The yellow check takes the "folder/name" path and the blue check takes the whole
        // ImageFile. When a name carries "yxy" but the yellow check fails, the blue check is still
        // tried.
        if (file.file_name.contains("yxy") && helper.shouldShowYellowIcon(file.path_before + File.separator + file.file_name)) {
            holder.lock.setImageResource(R.drawable.lock_reward);
            holder.lock.setVisibility(View.VISIBLE);
        } else if (file.file_name.contains("bxb") && helper.shouldShowBlueIcon(file)) {
            holder.lock.setImageResource(R.drawable.lock_paid);
            holder.lock.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so the icon must be hidden explicitly or a previous item's
            // lock would remain.
            holder.lock.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return assetFiles.size();
    }

    /**
     * Pixel art is scaled up without smoothing.
     */
    private BitmapDrawable pixelDrawable(Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        drawable.setAntiAlias(false);
        drawable.setFilterBitmap(false);
        return drawable;
    }

    private void askDelete(final ImageFile file) {
        // Deletion happens only on Yes; Cancel just closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.delete_work_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        deleteWork(file);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void deleteWork(ImageFile file) {
        // PaintView keys the work's finished flag in the "main" preferences by this same path, so
        // removing the key clears that flag along with the PNG.
        String modPath = Helper.getSavedResultPath(activity, file, "mod");
        new File(modPath).delete();
        activity.getSharedPreferences("main", Context.MODE_PRIVATE).edit().remove(modPath).apply();
        // A selfie also loses its picture and its palette file; an asset work keeps its asset
        // picture.
        if (file.source.equalsIgnoreCase("selfie")) {
            new File(file.path_before, file.file_name).delete();
            new File(file.path_before, "palette_" + file.file_name).delete();
        }

        // The item is found by object rather than by the position at the long press, because the
        // list may have changed while the dialog was open.
        int position = assetFiles.indexOf(file);
        assetFiles.remove(position);
        notifyItemRemoved(position);
        onItemClickListener.onItemRemoved();
    }

    /**
     * Caches the thumbnail and lock views of one item so binding does no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final ImageView lock;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            lock = itemView.findViewById(R.id.lock_icon);
        }
    }
}
