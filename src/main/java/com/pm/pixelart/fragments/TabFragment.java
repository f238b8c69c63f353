/*
 * Builds one gallery tab whose behaviour depends on the tab name: a "my_works" header with a
 * settings button, a "selfie" header with camera and gallery buttons, or, for any other name, an
 * immediate load of the picture grid. loadImageList fills the grid on a background thread,
 * creating an ImageListAdapter on first use and refreshing it afterwards, while screen touches
 * stay blocked until the adapter reports that loading has ended. Tapping a picture either opens
 * the painter, or first sends the user through an ad, a choice dialog or a purchase popup. The
 * painter, the buy dialog and the subscribe screen live in shared fields of CustomApp and
 * MainActivity, and closing the painter or the subscribe screen reloads the grid.
 */
package com.pm.pixelart.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pm.pixelart.CustomApp;
import com.pm.pixelart.R;
import com.pm.pixelart.activities.MainActivity;
import com.pm.pixelart.activities.SettingsActivity;
import com.pm.pixelart.adapters.ImageListAdapter;
import com.pm.pixelart.models.Helper;
import com.pm.pixelart.models.ImageFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TabFragment extends Fragment {

    /**
     * Selects the header and loading behaviour; compared without regard to case against "my_works"
     * and "selfie".
     */
    public String tabName;
    private ProgressBar progressBar;
    private FrameLayout emptiness_text;
    private RecyclerView gallery_image_list;
    /**
     * Holds the current selfie popup so that its button listeners can dismiss it; each call to
     * selfiePopup replaces it.
     */
    private AlertDialog dialog;
    /**
     * Created anew in each onCreateView, so it is null until the view exists; the click handlers
     * and the item click checks rely on it.
     */
    private Helper helper;
    public TabFragment() {
    }

    /**
     * tabName is stored in the field and in the fragment arguments, which a fragment the system
     * re-creates reads it back from.
     */
    public static TabFragment newInstance(String name) {
        TabFragment f = new TabFragment();
        f.tabName = name;
        Bundle args = new Bundle();
        args.putString("tabName", name);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.tab_fragment, container, false);
        if(tabName == null && getArguments() != null) tabName = getArguments().getString("tabName");

        helper = new Helper(getContext());

        gallery_image_list = view.findViewById(R.id.gallery_image_list);

        progressBar = view.findViewById(R.id.progressBar);

        emptiness_text = view.findViewById(R.id.emptiness_text);
        // Stays hidden until a list load finds out whether the adapter has any files.
        emptiness_text.setVisibility(View.INVISIBLE);

        FrameLayout my_works_title = view.findViewById(R.id.my_works_title);
        ConstraintLayout selfie_title = view.findViewById(R.id.selfie_title);

        // For "my_works" and "selfie" no list is loaded here; for them loadImageList runs only
        // through update() or through the dismiss listeners of the painter and the subscribe
        // screen.
        if(tabName != null) {
            if(tabName.equalsIgnoreCase("my_works")) {
                my_works_title.setVisibility(View.VISIBLE);
                my_works_title.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity(), SettingsActivity.class));
                    }
                });
                ((TextView) emptiness_text.findViewById(R.id.emptiness_text_view)).setText(R.string.my_works_emptiness);
            }
            else if(tabName.equalsIgnoreCase("selfie")) {
                selfie_title.setVisibility(View.VISIBLE);
                ((TextView) emptiness_text.findViewById(R.id.emptiness_text_view)).setText(R.string.selfie_emptiness);

                // When helper.shouldShowAds() is false the camera picker opens at once through the
                // host activity; otherwise the popup offers an ad first.
                selfie_title.findViewById(R.id.btn_add_camera).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!helper.shouldShowAds()) {
                            if(getActivity() != null && getActivity() instanceof MainActivity)
                                ((MainActivity) getActivity()).thirdChooseCamera();
                        }
                        else
                            selfiePopup("camera");
                    }
                });
                selfie_title.findViewById(R.id.btn_add_gallery).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!helper.shouldShowAds()) {
                            if(getActivity() != null && getActivity() instanceof MainActivity)
                                ((MainActivity) getActivity()).thirdChooseGallery();
                        }
                        else
                            selfiePopup("gallery");
                    }
                });
            }
            else
                loadImageList(tabName);
        }

        return view;
    }

    /**
     * kind is "camera" or "gallery": it picks the popup icon and is appended to "selfie_" for the
     * ad, which gives "selfie_camera" or "selfie_gallery". The method returns early without a
     * host, since the builder, the inflater and getString all need one.
     */
    private void selfiePopup(final String kind) {
        if(getActivity() == null || getContext() == null)
            return;
        final AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") final View dialog_view = getLayoutInflater().inflate(R.layout.selfie_popup, null);
        dialog_builder.setView(dialog_view)
                .setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        if (dialogInterface != null)
                            dialogInterface.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });

        // Assigned before the listeners below are set, because they dismiss it through this field.
        dialog = dialog_builder.create();

        if(kind.equalsIgnoreCase("camera"))
            ((ImageView) dialog_view.findViewById(R.id.main_icon)).setImageResource(R.drawable.add_camera);
        else
            ((ImageView) dialog_view.findViewById(R.id.main_icon)).setImageResource(R.drawable.add_gallery);

        // The popup is dismissed before the ad is requested, so it is gone by the time the ad
        // appears.
        dialog_view.findViewById(R.id.button_watch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() == null || !(getActivity() instanceof MainActivity))
                    return;
                dialog.dismiss();
                ((MainActivity) getActivity()).showAd("selfie_" + kind);
            }
        });
        ((Button) dialog_view.findViewById(R.id.button_watch)).setText(
                Helper.createYellowButton(getContext(), getString(R.string.free), getString(R.string.get_free_text))
        );

        // The subscribe button is hidden, but it still gets a listener: it opens SubscribeFragment
        // as the activity's subscribeFragment and reloads this tab's list once that screen closes.
        dialog_view.findViewById(R.id.button_subscribe).setVisibility(View.GONE);
        dialog_view.findViewById(R.id.button_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(getActivity() == null || !(getActivity() instanceof MainActivity))
                    return;

                dialog.dismiss();

                ((MainActivity) getActivity()).subscribeFragment = SubscribeFragment.newInstance("pay_sub_selfie");
                ((MainActivity) getActivity()).subscribeFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        loadImageList(tabName);
                    }
                });
                ((MainActivity) getActivity()).subscribeFragment.show(getActivity().getSupportFragmentManager(), "subscribe");
            }
        });

        dialog_view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });

        // Showing a dialog attaches a window to the activity, so it is skipped while the activity
        // is finishing.
        if(!getActivity().isFinishing())
            dialog.show();
    }

    /**
     * Last loader thread started by loadImageList; a new call interrupts it if it is still alive
     * before starting another.
     */
    private Thread currTask;
    /**
     * The caller's tabName is what the adapter loads; the item click handler reads the field
     * TabFragment.this.tabName instead. Touches on the whole window are blocked here and are
     * unblocked only in the adapter's onLoadEnd callback.
     */
    private void loadImageList(final String tabName)
    {
        if(getActivity() == null || !(getActivity() instanceof MainActivity))
            return;
        // The loader keeps to this host, as the tab may be gone from it before the loader ends.
        final MainActivity activity = (MainActivity) getActivity();

        // The spinner shows only on the first load, while the grid is still empty; refreshes keep
        // the old pictures visible.
        if(gallery_image_list.getAdapter() == null)
            progressBar.setVisibility(View.VISIBLE);
        // Blocks taps on the whole window, so no picture can be opened while the list is still
        // being built.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // A reload that arrives while the previous loader is running interrupts it; any exception
        // from interrupt is ignored so that the new loader still starts.
        if(currTask != null && currTask.isAlive()) {
            try {
                currTask.interrupt();
            }
            catch (Exception ignored) {
            }
        }

        currTask = new Thread(new Runnable() {
            @Override
            public void run() {

                // With no adapter yet, this is the first load: build the adapter, its listeners
                // and the grid settings, then attach it on the UI thread. Any later call only asks
                // the existing adapter to refresh.
                if(gallery_image_list.getAdapter() == null) {

                    final ImageListAdapter imageListAdapter = new ImageListAdapter(activity, tabName);

                    imageListAdapter.setOnLoadedListener(new ImageListAdapter.OnLoadedListener() {
                        @Override
                        public void onLoadStart() {
                        }
                        @Override
                        public void onLoadEnd() {
                            // Ends the wait begun in loadImageList: hides the spinner and clears
                            // the touch block set on the window.
                            progressBar.setVisibility(View.INVISIBLE);
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                    });

                    imageListAdapter.setOnItemClickListener(new ImageListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(final ImageFile file_name) {

                            // "my_works" and "selfie" tabs open any picture in the painter
                            // straight away. Other tabs choose by file name: "yxy" names are gated
                            // by helper.shouldShowYellowIcon and "bxb" names by
                            // helper.shouldShowBlueIcon. All other names open directly.
                            if (TabFragment.this.tabName.equalsIgnoreCase("my_works") || TabFragment.this.tabName.equalsIgnoreCase("selfie")) {
                                ((MainActivity) getActivity()).showInterstitial("paintopen", null);

                                // The painter is kept in CustomApp.paintFragment, so opening a
                                // picture replaces any painter stored there earlier.
                                CustomApp.paintFragment = PaintFragment.newInstance(file_name);
                                // Closing the painter reloads this tab so edited pictures show
                                // their new state. An activity destroyed with the painter open
                                // closes it too, after this tab has gone.
                                CustomApp.paintFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        loadImageList(TabFragment.this.tabName);
                                        if (getActivity() != null) ((MainActivity) getActivity()).showInterstitial("paintclosed", null);
                                    }
                                });
                                CustomApp.paintFragment.show(getActivity().getSupportFragmentManager(), "paint");
                            }
                            else if (file_name.file_name.contains("yxy")) {
                                if (!helper.shouldShowYellowIcon(file_name.path_before + File.separator + file_name.file_name)) {
                                    ((MainActivity) getActivity()).showInterstitial("paintopen", null);
                                    CustomApp.paintFragment = PaintFragment.newInstance(file_name);
                                    CustomApp.paintFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            loadImageList(TabFragment.this.tabName);
                                            if (getActivity() != null) ((MainActivity) getActivity()).showInterstitial("paintclosed", null);
                                        }
                                    });
                                    CustomApp.paintFragment.show(getActivity().getSupportFragmentManager(), "paint");
                                } else {
                                    ((MainActivity) getActivity()).choiceDialog(file_name);
                                }
                            }
                            else if (file_name.file_name.contains("bxb")) {
                                if (!helper.shouldShowBlueIcon(file_name)) {
                                    CustomApp.paintFragment = PaintFragment.newInstance(file_name);
                                    CustomApp.paintFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            loadImageList(TabFragment.this.tabName);
                                        }
                                    });
                                    CustomApp.paintFragment.show(getActivity().getSupportFragmentManager(), "paint");
                                } else {
                                    showBuyImagePopup(file_name);
                                }
                            }
                            else {
                                ((MainActivity) getActivity()).showInterstitial("paintopen", null);
                                CustomApp.paintFragment = PaintFragment.newInstance(file_name);
                                CustomApp.paintFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        loadImageList(TabFragment.this.tabName);
                                        if (getActivity() != null) ((MainActivity) getActivity()).showInterstitial("paintclosed", null);
                                    }
                                });
                                CustomApp.paintFragment.show(getActivity().getSupportFragmentManager(), "paint");
                            }
                        }

                        // Called when the adapter drops an item; the empty-state message appears
                        // once assetFiles reaches zero.
                        @Override
                        public void onItemRemoved() {
                            emptiness_text.setVisibility(((ImageListAdapter) gallery_image_list.getAdapter()).assetFiles.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                    });
                    // Keeps up to 50 item views off screen and tells the grid that its size does
                    // not depend on its content.
                    gallery_image_list.setItemViewCacheSize(50);
                    gallery_image_list.setDrawingCacheEnabled(true);
                    gallery_image_list.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    gallery_image_list.setHasFixedSize(true);

                    // The adapter, the layout manager and the first data load are applied through
                    // runOnUiThread, since views may be changed only on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            gallery_image_list.setAdapter(imageListAdapter);
                            // Two columns of pictures.
                            gallery_image_list.setLayoutManager(new GridLayoutManager(activity, 2));

                            // Loads the files for the tab name passed to loadImageList; the
                            // empty-state check after it reads assetFiles as that call left it.
                            imageListAdapter.updateData(tabName);

                            emptiness_text.setVisibility(imageListAdapter.assetFiles.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                    });
                } else {

                    // Refresh path: the same adapter reloads its data and the empty-state message
                    // follows its new size.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            ((ImageListAdapter) gallery_image_list.getAdapter()).updateData(tabName);

                            emptiness_text.setVisibility(((ImageListAdapter) gallery_image_list.getAdapter()).assetFiles.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            }
        });
        currTask.start();
    }

    public void showBuyImagePopup(final ImageFile image) {

        // Product id made from path_before, a dot, and file_name with '(' and ')' turned into '.'
        // and '-' into '_'. For example path_before "d" and file_name "a(2)-b" give "d.a.2._b".
        final String sku_name = image.path_before + "." + image.file_name.replace('(', '.').replace(')', '.').replace('-', '_');

        // Only one buy dialog exists at a time across the app: any earlier one is dismissed and
        // dropped before the new one is built.
        if(CustomApp.buyDialog != null) {
            if(CustomApp.buyDialog.isShowing())
                CustomApp.buyDialog.dismiss();
            CustomApp.buyDialog = null;
        }

        final AlertDialog.Builder dialog_builder = new AlertDialog.Builder(requireContext());
        final View dialog_view = getLayoutInflater().inflate(R.layout.buy_image, null);
        // Not cancelable, so it closes only through the close button.
        dialog_builder.setView(dialog_view).setCancelable(false);
        CustomApp.buyDialog = dialog_builder.create();

        ImageView choiceImage = dialog_view.findViewById(R.id.choice_image);
        // The preview is shown in grey by setting saturation to 0. Anti-aliasing and bitmap
        // filtering are off, so scaled pixels keep hard edges.
        try {
            Bitmap bit = Helper.loadImageFile(requireContext(), image);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bit);
            bitmapDrawable.setAntiAlias(false);
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
            bitmapDrawable.setColorFilter(cf);
            bitmapDrawable.setFilterBitmap(false);
            choiceImage.setImageDrawable(bitmapDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog_view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(CustomApp.buyDialog != null)
                    CustomApp.buyDialog.dismiss();
            }
        });

        // The premium_image text must contain premium_title, because every span range starts at
        // its indexOf. The title part becomes bold and primary-coloured. On Android P and later,
        // the text from one character past the title to the end uses the RobotoLight asset font.
        // For example, a 7-character title at index 0 gets 0 to 7 bold and 8 to the end light.
        final String premium_title = getString(R.string.premium_title);
        SpannableString title_text = new SpannableString(getString(R.string.premium_image));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title_text.setSpan(new TypefaceSpan(Typeface.createFromAsset(requireContext().getAssets(), "RobotoLight.ttf")),
                    title_text.toString().indexOf(premium_title) + premium_title.length() + 1,
                    title_text.length(), 0);
        }
        title_text.setSpan(new StyleSpan(Typeface.BOLD), title_text.toString().indexOf(premium_title), title_text.toString().indexOf(premium_title) + premium_title.length(), 0);
        title_text.setSpan(new ForegroundColorSpan(requireContext().getColor(R.color.colorPrimary)), title_text.toString().indexOf(premium_title), title_text.toString().indexOf(premium_title) + premium_title.length(), 0);

        ((TextView) dialog_view.findViewById(R.id.title)).setText(title_text);

        // Shows a loading text until the price query answers.
        setUnlockButtonText(dialog_view.findViewById(R.id.button_unlock), getString(R.string.loading), getString(R.string.please_wait));

        if(Helper.billingClient != null) {
            final List<String> skuList = new ArrayList<>();
            skuList.add(sku_name);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            // Asks the billing client for the in-app product that matches sku_name; the answer
            // arrives in the listener below.
            Helper.billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            if(billingResult.getResponseCode() == 0) {
                                if(skuDetailsList == null)
                                    skuDetailsList = new ArrayList<>();

                                // Exactly one product must match. Zero or several matches show the
                                // error text and leave the button without an action.
                                if(skuDetailsList.size() == 1) {
                                    setUnlockButtonText(dialog_view.findViewById(R.id.button_unlock), skuDetailsList.get(0).getPrice(), getString(R.string.unlock_coloring_page));
                                    // Captured in a final local so that the click listener can use
                                    // it.
                                    final List<SkuDetails> finalSkuDetailsList = skuDetailsList;
                                    dialog_view.findViewById(R.id.button_unlock).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(finalSkuDetailsList.get(0))
                                                    .build();
                                            // Starts the store purchase screen for the matched
                                            // product; the purchase result is handled outside this
                                            // fragment.
                                            Helper.billingClient.launchBillingFlow(requireActivity(), flowParams);
                                        }
                                    });
                                }
                                else {
                                    setUnlockButtonText(dialog_view.findViewById(R.id.button_unlock), getString(R.string.error), getString(R.string.contactsupport));
                                }
                            }
                        }
                    });
        }
        else {
            // Without a billing client, the button shows the error at once and is never wired up.
            setUnlockButtonText(dialog_view.findViewById(R.id.button_unlock), getString(R.string.error), getString(R.string.contactsupport));
        }

        // The dialog is shown right away, before the price answer arrives; the listener later
        // changes the button text on the already visible dialog.
        CustomApp.buyDialog.show();
    }

    /**
     * Expects a view holding the button_text and button_subtext TextViews; desc1 is the main line
     * and desc2 the smaller line.
     */
    public void setUnlockButtonText(ConstraintLayout buttonView, String desc1, String desc2) {
        ((TextView) buttonView.findViewById(R.id.button_text)).setText(desc1);
        ((TextView) buttonView.findViewById(R.id.button_subtext)).setText(desc2);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reloads or first loads the grid for this tab's stored name; for the "my_works" and "selfie"
     * tabs this is one of the paths that fills the list.
     */
    public void update()
    {
        loadImageList(tabName);
    }
}
