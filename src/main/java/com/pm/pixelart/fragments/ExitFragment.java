package com.pm.pixelart.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.pm.pixelart.R;

/**
 * Exit confirmation with the app-close native ad. Yes finishes the activity, cancel closes the
 * dialog.
 */
public class ExitFragment extends DialogFragment {

    private UnifiedNativeAd nativeAd;
    private NativeTemplateStyle styles;

    /**
     * The ad and its style are kept in fields, as they cannot go into the arguments bundle.
     */
    public static ExitFragment newInstance(UnifiedNativeAd nativeAd, NativeTemplateStyle styles) {
        ExitFragment f = new ExitFragment();
        f.nativeAd = nativeAd;
        f.styles = styles;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.exit_fragment, container, false);

        TemplateView template = view.findViewById(R.id.native_template);
        // A fragment the system re-creates has no ad to show; its buttons still work.
        if (nativeAd != null) {
            template.setStyles(styles);
            template.setNativeAd(nativeAd);
        }

        view.findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                requireActivity().finish();
            }
        });
        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
