/*
 * Dialog that shows one of two fixed texts, chosen by its "type" argument, with a close button.
 * newInstance stores the type in the arguments so it survives re-creation.
 */
package com.pm.pixelart.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pm.pixelart.R;

/**
 * Shows the end-user licence ("eula") or the privacy policy ("privacy") from the terms popup.
 */
public class PrivacyFragment extends DialogFragment {

    public static PrivacyFragment newInstance(String type) {
        PrivacyFragment f = new PrivacyFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privacy_fragment, container, false);

        // Case is ignored. Any other type, including a missing one, shows the privacy title and
        // text, because equalsIgnoreCase on the literal returns false for null.
        boolean eula = "eula".equalsIgnoreCase(requireArguments().getString("type"));
        ((TextView) view.findViewById(R.id.title)).setText(eula ? R.string.eula_title : R.string.privacy_title);
        ((TextView) view.findViewById(R.id.privacy_text)).setText(eula ? R.string.eula_text : R.string.privacy_text);

        // Closing only dismisses the dialog.
        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
