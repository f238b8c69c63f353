/*
 * A full-screen dialog that hosts a paint-by-number canvas (PaintView) inside a ZoomLayout, with a
 * row of numbered palette circles and zoom, erase, hint, fill and bomb tools. Every zoom or pan
 * update is copied into the canvas, which repaints and flips the zoom icon, while back and tick
 * only show near zoom 1. The canvas reports through ToolCallback: a finished tool refreshes its
 * badge, and a finished picture shows a result preview after 300 ms. Tool counts come from Helper,
 * and a tool with none left opens the shop instead. Palette, erase and tool clicks all share
 * src_image.currMode and selectedColorIndex.
 */
package com.pm.pixelart.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.otaliastudios.zoom.ZoomEngine;
import com.otaliastudios.zoom.ZoomLayout;
import com.pm.pixelart.CustomApp;
import com.pm.pixelart.R;
import com.pm.pixelart.activities.MainActivity;
import com.pm.pixelart.models.Helper;
import com.pm.pixelart.models.ImageFile;
import com.pm.pixelart.views.BadgeImgView;
import com.pm.pixelart.views.PaintView;

/**
 * Listens for clicks on the palette circles built in onCreateView; the tool buttons get their own
 * listeners in setToolClickListeners and updateBadge.
 */
public class PaintFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Created in onCreateView and used only to delay demoDisplay; onDestroy removes the pending
     * runnable so it cannot run on a destroyed fragment.
     */
    private Handler handler;

    public AdView mAdView;

    private ImageView back_button;
    private ImageView zoom_tool;
    private ImageView erase_tool;
    private ImageView tick_button;

    private ZoomLayout zl;
    private ImageFile mImgFile;
    private PaintView src_image;
    /**
     * The last result preview shown, from tick or from demoDisplay; both check isVisible on it so
     * two previews are not opened at once.
     */
    private DemoFragment demoFragment;
    private Helper helper;
    private LinearLayout toolbar;
    private LinearLayout tools;

    /**
     * Index into src_image.paletteColorsRgb, 0 after the palette is built, or -1 after the erase
     * tool clears the selection.
     */
    private int selectedColorIndex;
    private ProgressBar progressBar;
    /**
     * Worker thread of the hint search; a new hint stops the previous one if it is still alive.
     */
    private Thread currTask;

    /**
     * Outside listener, called last by onDismiss after the canvas is saved and finalized.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Posted 300 ms after the canvas reports the picture finished. It saves, opens the preview
     * with true as second argument and shows the rate dialog when that preview closes, then counts
     * finished pictures per session.
     */
    private Runnable demoDisplay = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getActivity(), R.string.finished, Toast.LENGTH_LONG).show();
            src_image.saveChanges();
            // Returning here also skips the session counters, so a finish reported while a preview
            // is open is not counted.
            if (demoFragment != null && demoFragment.isVisible()) return;
            demoFragment = DemoFragment.newInstance(Helper.getSavedResultPath(getContext(), mImgFile, "mod"), true);
            demoFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Helper.showRateDialog(requireContext());
                }
            });
            demoFragment.show(getActivity().getSupportFragmentManager(), "demo");

            // Sources equal to "selfie" in any letter case go to the selfie counter, all others to
            // the photo counter. Events fire only on the exact values 3, 5 and 10: the fourth
            // selfie brings the counter to 4 and logs nothing.
            if (mImgFile.source.equalsIgnoreCase("selfie")) {
                CustomApp.currSessionSelfieCount += 1;
                if (CustomApp.currSessionSelfieCount == 3)
                    CustomApp.mFirebaseAnalytics.logEvent("event_end_3_foto", null);
                if (CustomApp.currSessionSelfieCount == 5)
                    CustomApp.mFirebaseAnalytics.logEvent("event_end_5_foto", null);
                if (CustomApp.currSessionSelfieCount == 10)
                    CustomApp.mFirebaseAnalytics.logEvent("event_end_10_foto", null);
            } else {
                CustomApp.currSessionPhotoCount += 1;
                if (CustomApp.currSessionPhotoCount == 3)
                    CustomApp.mFirebaseAnalytics.logEvent("event_end_3_images", null);
                if (CustomApp.currSessionPhotoCount == 5)
                    CustomApp.mFirebaseAnalytics.logEvent("event_end_5_images", null);
                if (CustomApp.currSessionPhotoCount == 10)
                    CustomApp.mFirebaseAnalytics.logEvent("event_end_10_images", null);
            }
        }
    };

    public static PaintFragment newInstance(ImageFile imgFile) {
        PaintFragment f = new PaintFragment();

        Log.e("PaintFragment", "Open " + imgFile.source);

        // Set directly so the first creation need not read the bundle; onCreateView falls back to
        // the arguments only when this field is null.
        f.mImgFile = imgFile;
        // Kept in the arguments too, so a fragment the system re-creates opens the same picture.
        Bundle args = new Bundle();
        args.putSerializable("imgFile", imgFile);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDestroy() {
        // Removing the callback stops a delayed demoDisplay from opening a preview after the
        // fragment is gone.
        if (handler != null)
            handler.removeCallbacks(demoDisplay);
        if (src_image != null)
            src_image.finalize();
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause, which finalizes the canvas, so each return to the foreground
        // restarts its count thread.
        if (src_image != null)
            src_image.startCountThread();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog gets its content, so it is done
        // right after the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Dismiss, cancel and the back key all save and finalize. DialogFragment puts its own
        // dismiss and cancel listeners in place of these two, so onDismiss below does it for both.
        // A back press returns false below, so it may also cancel the dialog. saveChanges and
        // finalize can therefore run more than once per close and must tolerate repeat calls.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                src_image.saveChanges();
                src_image.finalize();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                src_image.saveChanges();
                src_image.finalize();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Only the back key saves and finalizes; returning false leaves every key, back
                // included, to the dialog's own handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    src_image.saveChanges();
                    src_image.finalize();
                }
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the window to the whole screen and paints it white instead of the usual
            // floating dialog frame.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.paint_fragment, container, false);
        // Null when the system re-created the fragment, since the field is not restored; the
        // serialized copy from newInstance is used then.
        if (mImgFile == null) mImgFile = (ImageFile) requireArguments().getSerializable("imgFile");
        handler = new Handler();
        helper = new Helper(getContext());

        back_button = root.findViewById(R.id.back_button);
        tick_button = root.findViewById(R.id.tick_button);
        back_button.bringToFront();
        tick_button.bringToFront();
        progressBar = root.findViewById(R.id.progress_bar);
        zl = root.findViewById(R.id.zoomLayout);
        toolbar = root.findViewById(R.id.toolbar);
        tools = root.findViewById(R.id.tools);

        back_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // While zoomed in the button is hidden by updateTickAndBack, and touches are
                // ignored from 1.1 upward so a stray tap cannot close the painter.
                if (zl.getZoom() >= 1.1f) return false;
                // Acts on the first touch down rather than on release; returning false leaves the
                // event unconsumed.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    src_image.saveChanges();
                    dismiss();
                }
                return false;
            }
        });

        tick_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (zl.getZoom() >= 1.1f) return false;
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    src_image.saveChanges();

                    if (demoFragment != null && demoFragment.isVisible()) return false;//avoid showing the demo twice
                    // Unlike demoDisplay this passes false and sets no dismiss listener, so no
                    // rate dialog follows.
                    demoFragment = DemoFragment.newInstance(Helper.getSavedResultPath(getContext(), mImgFile, "mod"), false);
                    demoFragment.show(getActivity().getSupportFragmentManager(), "demo");
                }
                return false;
            }
        });

        src_image = root.findViewById(R.id.src_image);
        src_image.toolCallback = new PaintView.ToolCallback() {
            @Override
            public void onFinishUsingTool(String toolName) {
                finishUsingTool(toolName);
            }

            @Override
            public void onFinishPainting() {
                // Delayed rather than run at once; onDestroy cancels it if the fragment closes
                // within the 300 ms.
                handler.postDelayed(demoDisplay, 300);
            }
        };

        // The image is loaded before the zoom setup below, which reads zoomNeededToDraw.
        src_image.loadImage(mImgFile);

        zl.getEngine().addListener(new ZoomEngine.Listener() {
            @Override
            public void onUpdate(@NonNull ZoomEngine engine, @NonNull Matrix matrix) {
                // Every zoom or pan step is copied into the canvas, together with the layout size,
                // and the canvas is redrawn with them.
                src_image.zoomLevel = zl.getZoom();
                src_image.zoomPanX = zl.getEngine().getPanX();
                src_image.zoomPanY = zl.getEngine().getPanY();
                src_image.zlHeight = zl.getHeight();
                src_image.zlWidth = zl.getWidth();
                src_image.invalidate();

                updateTickAndBack();

                // Keeps the zoom tool in step with pinch zoom. With zoomNeededToDraw 4, a zoom of
                // 3.9 gives tag false and the zoom-in icon; 4.0 or more gives tag true and
                // zoom-out.
                if (zl.getZoom() < src_image.zoomNeededToDraw) {
                    zoom_tool.setTag(false);
                    zoom_tool.setImageResource(R.drawable.zoomin);
                } else {
                    zoom_tool.setTag(true);
                    zoom_tool.setImageResource(R.drawable.zoomout);
                }
            }

            @Override
            public void onIdle(@NonNull ZoomEngine engine) {

            }
        });
        // The limit is 2.5 times the drawing zoom, e.g. 10 when zoomNeededToDraw is 4.
        zl.setMaxZoom(src_image.zoomNeededToDraw * 2.5f, ZoomLayout.TYPE_ZOOM);
        zl.setAnimationDuration(200);
        zl.panTo(0, 0, false);
        src_image.invalidate();

        selectedColorIndex = 0;

        // c is the 1-based label shown in the circle, and c - 1 the palette index kept in the tag.
        // With three colors the labels are 1, 2, 3, the tags 0, 1, 2, and only the first two get a
        // right margin.
        int c = 1;
        for (Integer color : src_image.paletteColorsRgb) {
            TextView tv = new TextView(getContext());
            LinearLayout.LayoutParams lLP = new LinearLayout.LayoutParams((int) Helper.convertDpToPixel(39, getContext()), (int) Helper.convertDpToPixel(39, getContext()));
            if (c != src_image.paletteColorsRgb.size())
                lLP.setMargins(0, 0, (int) Helper.convertDpToPixel(10, getContext()), 0);
            tv.setLayoutParams(lLP);

            tv.setText(String.valueOf(c));
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            tv.setOnClickListener(this);
            tv.setTag(c - 1);

            Drawable drawable = getResources().getDrawable(R.drawable.white_circle);
            drawable.setTint(color);

            // The first circle starts with the selection ring, matching selectedColorIndex 0.
            if (c == 1) {
                Drawable nd = getResources().getDrawable(R.drawable.white_circle_selection);
                tv.setBackground(new LayerDrawable(new Drawable[]{drawable, nd}));
            } else
                tv.setBackground(drawable);

            toolbar.addView(tv);
            c++;
        }

        setToolClickListeners();

        mAdView = root.findViewById(R.id.adView);
        // Ads are loaded only when Helper allows them; otherwise the banner is removed from the
        // layout.
        if (!helper.shouldShowAds()) {
            mAdView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        return root;
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // super runs first, then the canvas is saved and finalized, and the outside listener is
        // told last.
        src_image.saveChanges();
        src_image.finalize();
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        // Finalized on every pause; onResume restarts the count thread.
        src_image.finalize();
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Assumes the toolbar children follow palette order, one per color, so child i matches
        // paletteColorsRgb entry i and tag i.
        src_image.currMode = 0;

        for (int colorIndex = 0; colorIndex < toolbar.getChildCount(); colorIndex += 1) {
            Drawable drawable = getResources().getDrawable(R.drawable.white_circle);
            drawable.setTint(src_image.paletteColorsRgb.get(colorIndex));

            // The clicked circle gets the ring layer and becomes the selected index; all others
            // are rebuilt without it.
            if ((Integer) v.getTag() == colorIndex) {
                Drawable nd = getResources().getDrawable(R.drawable.white_circle_selection);
                toolbar.getChildAt(colorIndex).setBackground(new LayerDrawable(new Drawable[]{drawable, nd}));
                selectedColorIndex = colorIndex;
            } else
                toolbar.getChildAt(colorIndex).setBackground(drawable);
        }

        // Picking a color ends any armed tool: all tool icons return to their normal colored
        // images and the erase icon to its inactive one.
        badge_hint.setImageResource(R.drawable.hint);
        badge_fill.setImageResource(R.drawable.fill);
        badge_bomb.setImageResource(R.drawable.bomb);
        erase_tool.setImageResource(R.drawable.erase);

        src_image.selectColor(selectedColorIndex);
    }

    private void setToolClickListeners() {
        //ZOOM TOOL
        zoom_tool = tools.findViewById(R.id.zoom_tool);
        // The tag holds the zoom toggle state as a Boolean: false shows zoom-in, true shows
        // zoom-out.
        zoom_tool.setTag(false);
        zoom_tool.setImageResource(R.drawable.zoomin);
        zoom_tool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                src_image.currMode = 0;

                badge_hint.setImageResource(R.drawable.hint);
                badge_fill.setImageResource(R.drawable.fill);
                badge_bomb.setImageResource(R.drawable.bomb);

                if ((boolean) zoom_tool.getTag() == false) {
                    zoom_tool.setTag(true);
                    zoom_tool.setImageResource(R.drawable.zoomout);
                    // 1.05 times the drawing zoom lands just above the threshold, so the zoom
                    // listener also sees tag true.
                    zl.zoomTo(src_image.zoomNeededToDraw * 1.05f, true);
                } else {
                    zoom_tool.setTag(false);
                    zoom_tool.setImageResource(R.drawable.zoomin);
                    // Zooming back to 1 shows back and tick again. The 240 ms delay is longer than
                    // the 200 ms animation set in onCreateView, so they reappear after it ends.
                    zl.zoomTo(1.0f, true);
                    zl.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tick_button.setVisibility(View.VISIBLE);
                            back_button.setVisibility(View.VISIBLE);
                            back_button.bringToFront();
                            tick_button.bringToFront();
                        }
                    }, 240);
                }
            }
        });

        //ERASE TOOL
        erase_tool = tools.findViewById(R.id.erase_tool);
        erase_tool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                erase_tool.setImageResource(R.drawable.erase_active);
                src_image.currMode = 0;
                // -1 selects no palette entry; it is passed to selectColor as it is, and every
                // circle loses its ring below.
                selectedColorIndex = -1;
                badge_hint.setImageResource(R.drawable.hint);
                badge_fill.setImageResource(R.drawable.fill);
                badge_bomb.setImageResource(R.drawable.bomb);

                for (int colorIndex = 0; colorIndex < toolbar.getChildCount(); colorIndex += 1) {
                    Drawable drawable = getResources().getDrawable(R.drawable.white_circle);
                    drawable.setTint(src_image.paletteColorsRgb.get(colorIndex));
                    toolbar.getChildAt(colorIndex).setBackground(drawable);
                }

                src_image.selectColor(selectedColorIndex);
            }
        });

        // Looks up the three badge views, which the resets below and all later tool clicks use.
        updateBadge();

        badge_hint.setImageResource(R.drawable.hint);
        badge_fill.setImageResource(R.drawable.fill);
        badge_bomb.setImageResource(R.drawable.bomb);
    }

    //region ON IMAGE BADGE

    private BadgeImgView badge_hint;
    private BadgeImgView badge_fill;
    private BadgeImgView badge_bomb;

    /**
     * Reads each tool's count from Helper, sets its badge text and tag, and binds its click. An
     * infinite tool shows an empty badge, a positive count shows the number, and zero shows
     * "SHOP". Calling it again re-reads the counts and replaces the listeners.
     */
    public void updateBadge() {
        //HINT
        badge_hint = tools.findViewById(R.id.hint_tool);

        int hint_tool_count = helper.getToolLeft("hint_tool");
        if (helper.isHintToolInfinite())
            badge_hint.setBadgeText("");
        else if (hint_tool_count > 0)
            badge_hint.setBadgeText(toBadgeText(hint_tool_count));
        else
            badge_hint.setBadgeText("SHOP");

        // The click handler reads this tag rather than Helper, so it sees the count from the last
        // updateBadge or finishUsingTool.
        badge_hint.setTag(hint_tool_count);

        badge_hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                src_image.currMode = 0;
                if (helper.isHintToolInfinite()) {
                    useTool("hint_tool");
                    return;
                }

                int count = (int) view.getTag();
                if (count > 0) {
                    useTool("hint_tool");
                } else {
                    // The shop opens only when hosted by MainActivity; it is kept in
                    // CustomApp.shopFragment and shown in this fragment's child manager.
                    if (getActivity() == null) return;
                    if (!(getActivity() instanceof MainActivity)) return;

                    CustomApp.shopFragment = ShopFragment.newInstance("hint_tool");
                    CustomApp.shopFragment.show(getChildFragmentManager(), "shop");
                }
            }
        });
        //END HINT

        //FILL
        badge_fill = tools.findViewById(R.id.fill_tool);

        int fill_tool_count = helper.getToolLeft("fill_tool");
        if (helper.isFillToolInfinite())
            badge_fill.setBadgeText("");
        else if (fill_tool_count > 0)
            badge_fill.setBadgeText(toBadgeText(fill_tool_count));
        else
            badge_fill.setBadgeText("SHOP");

        badge_fill.setTag(fill_tool_count);

        badge_fill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // currMode is not reset here as in the hint click; useTool sets it to 1 for a
                // fill.
                if (helper.isFillToolInfinite()) {
                    useTool("fill_tool");
                    return;
                }

                int count = (int) view.getTag();
                if (count > 0) {
                    useTool("fill_tool");
                } else {
                    if (getActivity() == null) return;
                    if (!(getActivity() instanceof MainActivity)) return;

                    CustomApp.shopFragment = ShopFragment.newInstance("fill_tool");
                    CustomApp.shopFragment.show(getChildFragmentManager(), "shop");
                }
            }
        });
        //END FILL

        //BOMB
        badge_bomb = tools.findViewById(R.id.bomb_tool);

        int bomb_tool_count = helper.getToolLeft("bomb_tool");
        if (helper.isBombToolInfinite())
            badge_bomb.setBadgeText("");
        else if (bomb_tool_count > 0)
            badge_bomb.setBadgeText(toBadgeText(bomb_tool_count));
        else
            badge_bomb.setBadgeText("SHOP");

        badge_bomb.setTag(bomb_tool_count);

        badge_bomb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the fill badge; useTool sets currMode to 2 for a bomb.
                if (helper.isBombToolInfinite()) {
                    useTool("bomb_tool");
                    return;
                }

                int count = (int) view.getTag();
                if (count > 0) {
                    useTool("bomb_tool");
                } else {
                    if (getActivity() == null) return;
                    if (!(getActivity() instanceof MainActivity)) return;

                    CustomApp.shopFragment = ShopFragment.newInstance("bomb_tool");
                    CustomApp.shopFragment.show(getChildFragmentManager(), "shop");
                }
            }
        });
        //END BOMB
    }
    //endregion

    private String toBadgeText(int i) {
        // Single digits get two spaces on each side, so 7 becomes "  7  " while 12 stays "12".
        if (i < 10) return "  " + i + "  ";
        else return String.valueOf(i);
    }

    /**
     * A hint runs a background search for a region to show. Fill and bomb only arm the canvas,
     * with currMode 1 or 2, and grey out the other two tool icons.
     */
    private void useTool(String toolName) {
        if (toolName.equalsIgnoreCase("hint_tool")) {
            erase_tool.setImageResource(R.drawable.erase);

            badge_hint.setImageResource(R.drawable.hint);
            badge_fill.setImageResource(R.drawable.fill_bw);
            badge_bomb.setImageResource(R.drawable.bomb_bw);
            progressBar.setVisibility(View.VISIBLE);
            // The window takes no touches until useHintToolThread clears the flag on the UI
            // thread.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            if (currTask != null && currTask.isAlive()) {
                try {
                    currTask.stop();
                } catch (Exception e) {
                }
                currTask = null;
            }
            // Captured on the main thread, so the worker uses the same host to post back and to
            // clear the touch block.
            final Activity activity = getActivity();
            currTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    useHintToolThread(activity);
                }
            });
            currTask.start();
        } else if (toolName.equalsIgnoreCase("fill_tool")) {
            erase_tool.setImageResource(R.drawable.erase);

            badge_hint.setImageResource(R.drawable.hint_bw);
            badge_fill.setImageResource(R.drawable.fill);
            badge_bomb.setImageResource(R.drawable.bomb_bw);

            src_image.currMode = 1;
        } else if (toolName.equalsIgnoreCase("bomb_tool")) {
            erase_tool.setImageResource(R.drawable.erase);

            badge_hint.setImageResource(R.drawable.hint_bw);
            badge_fill.setImageResource(R.drawable.fill_bw);
            badge_bomb.setImageResource(R.drawable.bomb);

            src_image.currMode = 2;
        }
    }

    /**
     * Runs on a worker thread. Only getMaxRect is done off the main thread; all view work, the
     * tool decrement and clearing of the touch block are posted back to the UI thread. A null rect
     * means nothing is left to paint, so no hint is spent in that case. activity is the host the
     * hint was started on, which may be gone from the painter by then.
     */
    private void useHintToolThread(final Activity activity) {
        Rect maxRect = src_image.getMaxRect();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                // The window was made untouchable in useTool. It is cleared in both branches, so
                // the screen takes touches again whether or not a region was found, and also when
                // the painter has closed meanwhile; then the hint is not spent.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                if (!isAdded()) return;
                if (maxRect != null) {
                    // Marks the zoom tool as zoomed in, matching the zoom to 1.05 times the
                    // drawing zoom that follows.
                    zoom_tool.setTag(true);
                    zoom_tool.setImageResource(R.drawable.zoomout);

                    zl.setAnimationDuration(200);
                    zl.zoomTo(src_image.zoomNeededToDraw * 1.05f, true);
                    zl.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Pans to the found region's top-left corner scaled by
                            // PaintView.HIGH_QUALITY: with left 10 and top 4 the pan is
                            // -10·HIGH_QUALITY, -4·HIGH_QUALITY. The 240 ms delay lets the 200 ms
                            // zoom finish first.
                            zl.panTo(-maxRect.left * PaintView.HIGH_QUALITY, -maxRect.top * PaintView.HIGH_QUALITY, true);
                        }
                    }, 240);

                    // Decreased before finishUsingTool, so the badge shows the new count; going
                    // from 1 to 0 shows "SHOP" and the next click opens the shop.
                    helper.decreaseTool("hint_tool");
                    finishUsingTool("hint_tool");
                } else {
                    Toast.makeText(getContext(), R.string.all_painted, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Restores the three tool icons, sets currMode back to 0 and refreshes the used tool's badge
     * text and tag from Helper. An infinite tool leaves its badge as it is.
     */
    private void finishUsingTool(String toolName) {
        badge_hint.setImageResource(R.drawable.hint);
        badge_fill.setImageResource(R.drawable.fill);
        badge_bomb.setImageResource(R.drawable.bomb);
        src_image.currMode = 0;
        if (toolName.equalsIgnoreCase("hint_tool")) {
            if (helper.isHintToolInfinite()) return;
            int hint_tool_count = helper.getToolLeft("hint_tool");
            if (hint_tool_count > 0)
                badge_hint.setBadgeText(toBadgeText(hint_tool_count));
            else
                badge_hint.setBadgeText("SHOP");

            badge_hint.setTag(hint_tool_count);
        } else if (toolName.equalsIgnoreCase("fill_tool")) {
            if (helper.isFillToolInfinite()) return;
            int fill_tool_count = helper.getToolLeft("fill_tool");
            if (fill_tool_count > 0)
                badge_fill.setBadgeText(toBadgeText(fill_tool_count));
            else
                badge_fill.setBadgeText("SHOP");

            badge_fill.setTag(fill_tool_count);
        } else if (toolName.equalsIgnoreCase("bomb_tool")) {
            if (helper.isBombToolInfinite()) return;
            int bomb_tool_count = helper.getToolLeft("bomb_tool");
            if (bomb_tool_count > 0)
                badge_bomb.setBadgeText(toBadgeText(bomb_tool_count));
            else
                badge_bomb.setBadgeText("SHOP");

            badge_bomb.setTag(bomb_tool_count);
        }
    }

    /**
     * The two buttons are visible only at zoom 1.1 or less. bringToFront keeps them above the zoom
     * layout whenever they come back.
     */
    private void updateTickAndBack() {
        float zoomLevel = zl.getZoom();
        Boolean isNormalZoom = zoomLevel <= 1.1f;

        back_button.setVisibility(isNormalZoom ? View.VISIBLE : View.INVISIBLE);
        tick_button.setVisibility(isNormalZoom ? View.VISIBLE : View.INVISIBLE);
        if (isNormalZoom) {
            back_button.bringToFront();
            tick_button.bringToFront();
        }
    }
}
