/*
 * Shows a full-screen subscription dialog offering three plans, labelled week, month and year.
 * onCreateView hides the three plan buttons behind a progress bar and calls loadPrices, which
 * queries the shared Helper.billingClient for the subscription details. Only when exactly three
 * come back are the buttons shown, labelled and wired to launch the billing flow for their plan.
 * newInstance stores the caller's origin globally in CustomApp.mReferrer, and an optional listener
 * set through setDismissListener is told when the dialog closes.
 */
package com.pm.pixelart.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.pm.pixelart.CustomApp;
import com.pm.pixelart.R;
import com.pm.pixelart.models.Helper;

import java.util.ArrayList;
import java.util.List;

public class SubscribeFragment extends DialogFragment {
    /**
     * Looked up in onCreateView and later used by the async price callback, which therefore runs
     * only after the view exists.
     */
    private Button free_trial, button_month, button_year;
    private ProgressBar progressBar;
    /**
     * Set only after a successful query of all three plans; the click handlers are attached at the
     * same point, so they never see it null.
     */
    public List<SkuDetails> subscriptionPrices;

    /**
     * Optional; it can be set directly or through setDismissListener.
     */
    public DialogInterface.OnDismissListener dismissListener;
    public void setDismissListener(DialogInterface.OnDismissListener d) {
        dismissListener = d;
    }

    /**
     * Runs the fragment's own dismissal first, then forwards the same DialogInterface to the
     * listener.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * The origin goes into a global field, not into the arguments, so it holds whatever the latest
     * newInstance call set.
     */
    public static SubscribeFragment newInstance(String from) {
        CustomApp.mReferrer = from;
        return new SubscribeFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Must be called before any content is placed on the window, since requestFeature throws
        // once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Fills the screen with a white background once the dialog exists, overriding the
            // default dialog size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vw = inflater.inflate(R.layout.subscribe_fragment, container, false);

        free_trial = vw.findViewById(R.id.button_freetrial);
        button_month = vw.findViewById(R.id.button_month);
        button_year = vw.findViewById(R.id.button_year);
        progressBar = vw.findViewById(R.id.progress_price);

        // The buttons stay hidden until prices are known, so nothing can be bought without the
        // product details.
        free_trial.setVisibility(View.GONE);
        button_month.setVisibility(View.GONE);
        button_year.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        loadPrices();

        return vw;
    }

    /**
     * Expects exactly three subscription products and uses them in the order the billing library
     * returns them: index 0 as week, 1 as month and 2 as year, with no matching by id.
     */
    private void loadPrices() {
        progressBar.setVisibility(View.VISIBLE);
        List<String> skuList = new ArrayList<>();
        skuList.add("unicorn_main");
        skuList.add("unicorn_main_month");
        skuList.add("unicorn_main_year");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        Helper.billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, subs) -> {
                    // Process the result.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        // A null result becomes an empty list, so the size check reports it as an
                        // internal error.
                        if (subs == null) subs = new ArrayList<>();

                        // Any other count hides the spinner and leaves the plan buttons hidden, so
                        // the dialog shows no purchase option.
                        if(subs.size() != 3) {
                            Toast.makeText(getContext(), R.string.internal_error, Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                            return;
                        }

                        subscriptionPrices = subs;

                        free_trial.setVisibility(View.VISIBLE);
                        button_month.setVisibility(View.VISIBLE);
                        button_year.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        // Each label joins a localized prefix with the store's formatted price;
                        // the month and year buttons add a second discount text.
                        free_trial.setText(Helper.createBlueButton(getContext(),
                                getString(R.string.week_for) + " " + subscriptionPrices.get(0).getPrice()));
                        button_month.setText(Helper.createYellowButton(getContext(),
                                getString(R.string.month_for) + " " + subscriptionPrices.get(1).getPrice(), getString(R.string.discount)));
                        button_year.setText(Helper.createYellowButtonX(getContext(),
                                getString(R.string.year_for) + " " + subscriptionPrices.get(2).getPrice(), getString(R.string.discount2)));
                        free_trial.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(subscriptionPrices.get(0))
                                        .build();
                                // The billing result code is only logged, at error level under the
                                // "MainActivity" tag.
                                BillingResult response = Helper.billingClient.launchBillingFlow(getActivity(), billingParams);
                                Log.e("MainActivity", "RESP: "+response.getResponseCode());
                            }
                        });
                        button_month.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(subscriptionPrices.get(1))
                                        .build();
                                BillingResult response = Helper.billingClient.launchBillingFlow(getActivity(), billingParams);
                                Log.e("MainActivity", "RESP: "+response.getResponseCode());
                            }
                        });
                        button_year.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(subscriptionPrices.get(2))
                                        .build();
                                BillingResult response = Helper.billingClient.launchBillingFlow(getActivity(), billingParams);
                                Log.e("MainActivity", "RESP: "+response.getResponseCode());
                            }
                        });

                    } else {
                        // A non-OK response only shows a toast and stops the spinner; the buttons
                        // stay hidden.
                        Toast.makeText(getContext(), R.string.billing_unavail, Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
