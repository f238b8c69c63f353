/*
 * Shows a blocking, untitled dialog with a transparent background whose spinner stays invisible
 * for the first DELAY_MS and then appears. onCreateView posts showSpinner on the handler, and
 * cancel removes that post before dismissing, so a pending show is dropped.
 */
package com.pm.pixelart.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

/**
 * A spinner that appears only after DELAY_MS, so quick work shows nothing. cancel() closes it
 * whether or not the spinner has appeared yet.
 */
public class DelayedProgressDialog extends DialogFragment {

    private static final long DELAY_MS = 500;

    /**
     * Bound to the looper of the thread that creates the fragment.
     */
    private final Handler handler = new Handler();
    private ProgressBar progressBar;

    private final Runnable showSpinner = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and taps outside do not close it; only cancel or dismiss do.
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(View.INVISIBLE);
        // The spinner becomes visible 500 ms after the view is made, if the dialog is still up.
        handler.postDelayed(showSpinner, DELAY_MS);
        return progressBar;
    }

    public void cancel() {
        handler.removeCallbacks(showSpinner);
        // Allowing state loss lets cancel run after the activity has saved its state without
        // throwing.
        dismissAllowingStateLoss();
    }
}
