/*
 * Dialog that shows a saved work's PNG enlarged with hard pixel edges, titles it finished or
 * unfinished, and lets the user share the file. newInstance puts the path and flag into the
 * arguments so they survive re-creation, and onCreate reads them back. A fresh dialog in
 * MainActivity triggers the "shareopen" interstitial. Closing it triggers "shareclose" and then
 * calls the optional dismiss listener.
 */
package com.pm.pixelart.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.pm.pixelart.R;
import com.pm.pixelart.activities.MainActivity;

import java.io.File;

/**
 * Shows a saved work pixel-sharp, says whether it is finished, and shares its PNG.
 */
public class DemoFragment extends DialogFragment {

    private String imagePath;
    private boolean finished;
    /**
     * Set by the caller after newInstance and not kept in the arguments, so a re-created dialog
     * has none.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public static DemoFragment newInstance(String imagePath, boolean finished) {
        DemoFragment f = new DemoFragment();
        Bundle args = new Bundle();
        args.putString("imagePath", imagePath);
        args.putBoolean("finished", finished);
        f.setArguments(args);
        return f;
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // requireArguments throws if the fragment was made without newInstance.
        imagePath = requireArguments().getString("imagePath");
        finished = requireArguments().getBoolean("finished");
        // Only a new demo opens with the interstitial; one the system re-creates does not.
        if (savedInstanceState == null && getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).showInterstitial("shareopen", null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.demo_fragment, container, false);

        ((TextView) root.findViewById(R.id.demo_title)).setText(finished ? R.string.demo_finished : R.string.demo_unfinished);

        // No filtering, so the small picture is enlarged with hard pixel edges.
        BitmapDrawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(imagePath));
        drawable.setAntiAlias(false);
        drawable.setFilterBitmap(false);
        ((ImageView) root.findViewById(R.id.demo_image)).setImageDrawable(drawable);

        root.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file is turned into a content URI under this authority, which must match the
                // FileProvider declared for the app, so another app can read it.
                Uri uri = FileProvider.getUriForFile(requireContext(), "com.pm.pixelart.fileprovider", new File(imagePath));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Grants the receiving app temporary read access to that URI only.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.demo_share_chooser)));
            }
        });

        root.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return root;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The closing interstitial runs on every dismiss, whether the close button or a share came
        // first.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).showInterstitial("shareclose", null);
        // Called after the base dismiss and the ad request, so the owner sees the dialog as
        // already closed.
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }
}
