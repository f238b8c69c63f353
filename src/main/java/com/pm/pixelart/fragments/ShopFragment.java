/*
 * Shows a full-screen, title-less in-app shop dialog offering a five-item bundle, three single
 * tools, an ad-removal item and a free reward-video offer. onCreateView first fills every price
 * button with "..." placeholders, then asks the shared Helper.billingClient for the five in-app
 * product details asynchronously. When they arrive, they are reordered into inappPrices so that
 * index i matches the i-th product id, and their prices replace the placeholders. Purchase buttons
 * read inappPrices to start the billing flow and do nothing until it holds five entries. Offers
 * already owned, according to MainActivity.purchasedSkus, are hidden, and any load error goes
 * through failure.
 */
package com.pm.pixelart.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.pm.pixelart.CustomApp;
import com.pm.pixelart.R;
import com.pm.pixelart.activities.MainActivity;
import com.pm.pixelart.models.Helper;
import com.pm.pixelart.views.BadgeImgView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ShopFragment extends DialogFragment {

    /**
     * Tool name the dialog was opened for; it picks the reward-video icon and is passed to
     * MainActivity.showAd.
     */
    private String mTool;
    /**
     * Product details in the order pack_1, hint_tool, fill_tool, bomb_tool, pack_6; null until a
     * query returning all five succeeds.
     */
    private List<SkuDetails> inappPrices;

    /**
     * The tool is set on the field and also saved in the arguments bundle, because the system
     * recreates fragments through the no-argument constructor and only the arguments survive that.
     */
    public static ShopFragment newInstance(String mTool) {
        ShopFragment frag = new ShopFragment();
        frag.mTool = mTool;
        Bundle args = new Bundle();
        args.putString("mTool", mTool);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // After recreation the field is null, so it is restored from the arguments saved by
        // newInstance.
        if (mTool == null && getArguments() != null) mTool = getArguments().getString("mTool");

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Handles key presses delivered to the dialog window itself.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                // Returning true for every key, not only back, marks all key events as consumed by
                // this listener.
                return true;
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the window to the whole screen with a white background, done once the
            // dialog exists so it overrides the default dialog size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shop, container, false);

        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The order of this list fixes each product's index in inappPrices, and so which button
        // buys which product.
        final List<String> skuList = new ArrayList<>();
        skuList.add("pack_1");
        skuList.add("hint_tool");
        skuList.add("fill_tool");
        skuList.add("bomb_tool");
        skuList.add("pack_6");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // Without a billing client the shop shows errors with local code -111, and the buttons
        // stay inert because inappPrices stays null.
        if(Helper.billingClient!=null) {
            Helper.billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // A null list is replaced by an empty one so the size check below
                            // reports it as code -222.
                            if (skuDetailsList == null) skuDetailsList = new ArrayList<>();

                            // CHECK LIST COMPLETE
                            if (skuDetailsList.size() != 5) {
                                // Anything other than exactly five products, for example one id
                                // unknown to the store, shows errors and leaves inappPrices null,
                                // so no purchase can start.
                                failure(-222);
                                return;
                            }

                            // SORT
                            inappPrices = new ArrayList<>();
                            // The response order is not tied to the request order, so each
                            // requested id is matched case-insensitively to place the details in
                            // skuList order.
                            for (String sku : skuList) {
                                for (SkuDetails info : skuDetailsList) {
                                    if (info.getSku().equalsIgnoreCase(sku)) {
                                        inappPrices.add(info);
                                    }
                                }
                            }

                            // LIMITED OFFER - higher reference price shown next to the real one
                            float newPrice = inappPrices.get(0).getPriceAmountMicros() / 1000000f;
                            // Micros are converted to units, then multiplied by 2.2: 4,990,000
                            // micros gives 4.99, times 2.2 gives 10.978.
                            newPrice = newPrice * 2.2f;
                            // The last whitespace-separated token of the store's formatted price
                            // becomes the currency label; for example, "4,99 €" gives "€".
                            String[] tempsplit = inappPrices.get(0).getPrice().split("\\s+");
                            String currency = tempsplit[tempsplit.length-1];
                            DecimalFormat df = new DecimalFormat("0.00");
                            // Two-decimal formatting in the default locale may produce a decimal
                            // comma, so it is swapped for a period: 10.978 becomes "10.98", giving
                            // "10.98 €".
                            String fakePrice =  df.format(newPrice).replace(',', '.') + " " + currency;
                            String realPrice = inappPrices.get(0).getPrice();

                            // APPLY TO VIEWS
                            ((Button) view.findViewById(R.id.limited_price)).setText(
                                    Helper.createReverseBlueButton(requireContext(), fakePrice, realPrice));

                            ((Button) view.findViewById(R.id.offer_hint_price)).setText(inappPrices.get(1).getPrice().replace(',', '.') );
                            ((Button) view.findViewById(R.id.offer_fill_price)).setText(inappPrices.get(2).getPrice().replace(',', '.') );
                            ((Button) view.findViewById(R.id.offer_bomb_price)).setText(inappPrices.get(3).getPrice().replace(',', '.') );
                            ((Button) view.findViewById(R.id.offer_removeads_price)).setText(inappPrices.get(4).getPrice().replace(',', '.') );

                        } else {
                            // ERROR LOAD
                            failure(billingResult.getResponseCode());
                        }
                    });
        } else {
            // ERROR LOAD
            failure(-111);
        }

        // SHOP - Customize looks
        SpannableString str= new SpannableString(getString(R.string.unicorn_shop));
        // Colors only the four characters of "Shop" found in the localized title string.
        str.setSpan(new ForegroundColorSpan(requireContext().getColor(R.color.colorPrimary)), str.toString().indexOf("Shop")
                , str.toString().indexOf("Shop")+4, 0);
        ((TextView)view.findViewById(R.id.title)).setText(str);

        // LIMITED PACK
        ((Button)view.findViewById(R.id.limited_price)).setText(
                Helper.createReverseBlueButton(requireContext(), "", "..."));
        // The placeholder text stays until the query fills in the prices; a click does nothing
        // before then because of the guards below.
        view.findViewById(R.id.limited_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(inappPrices==null) return;
                if(inappPrices.size()!=5) return;
                // Only the bundle purchase sets the referrer to "shop" before its flow starts; the
                // single-item buttons leave CustomApp.mReferrer as it was.
                CustomApp.mReferrer = "shop";
                final BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(inappPrices.get(0))
                        .build();
                Helper.billingClient.launchBillingFlow(requireActivity(), billingParams);
            }
        });
        ((BadgeImgView)view.findViewById(R.id.limited_hint)).setImageResource(R.drawable.hint);
        ((BadgeImgView)view.findViewById(R.id.limited_hint)).setBadgeText(" ∞ " );
        ((BadgeImgView)view.findViewById(R.id.limited_fill)).setImageResource(R.drawable.fill_white);
        ((BadgeImgView)view.findViewById(R.id.limited_fill)).setBadgeText(" ∞ " );
        ((BadgeImgView)view.findViewById(R.id.limited_bomb)).setImageResource(R.drawable.bomb);
        ((BadgeImgView)view.findViewById(R.id.limited_bomb)).setBadgeText(" ∞ " );
        ((BadgeImgView)view.findViewById(R.id.limited_ads)).setImageResource(R.drawable.noads);
        ((BadgeImgView)view.findViewById(R.id.limited_ads)).setBadgeText( "ALL" );


        // 1. HINT
        ((Button)view.findViewById(R.id.offer_hint_price)).setText("..." );
        // Same guards and flow as the bundle button, using index 1 (hint_tool).
        view.findViewById(R.id.offer_hint_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(inappPrices==null) return;
                if(inappPrices.size()!=5) return;
                final BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(inappPrices.get(1))
                        .build();
                Helper.billingClient.launchBillingFlow(requireActivity(), billingParams);
            }
        });
        ((BadgeImgView)view.findViewById(R.id.offer_hint)).setImageResource(R.drawable.hint);
        ((BadgeImgView)view.findViewById(R.id.offer_hint)).setBadgeText(" ∞ " );

        // 2. FILL
        ((Button)view.findViewById(R.id.offer_fill_price)).setText("..." );
        // Same pattern, using index 2 (fill_tool).
        view.findViewById(R.id.offer_fill_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(inappPrices==null) return;
                if(inappPrices.size()!=5) return;
                final BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(inappPrices.get(2))
                        .build();
                Helper.billingClient.launchBillingFlow(requireActivity(), billingParams);
            }
        });
        ((BadgeImgView)view.findViewById(R.id.offer_fill)).setImageResource(R.drawable.fill_white);
        ((BadgeImgView)view.findViewById(R.id.offer_fill)).setBadgeText(" ∞ " );

        // 3. BOMB
        ((Button)view.findViewById(R.id.offer_bomb_price)).setText("..." );
        // Same pattern, using index 3 (bomb_tool).
        view.findViewById(R.id.offer_bomb_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(inappPrices==null) return;
                if(inappPrices.size()!=5) return;
                final BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(inappPrices.get(3))
                        .build();
                Helper.billingClient.launchBillingFlow(requireActivity(), billingParams);
            }
        });
        ((BadgeImgView)view.findViewById(R.id.offer_bomb)).setImageResource(R.drawable.bomb);
        ((BadgeImgView)view.findViewById(R.id.offer_bomb)).setBadgeText(" ∞ " );

        // 4. REMOVE ADS
        ((Button)view.findViewById(R.id.offer_removeads_price)).setText("..." );
        // Same pattern, using index 4 (pack_6), the product whose ownership hides this offer
        // below.
        view.findViewById(R.id.offer_removeads_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(inappPrices==null) return;
                if(inappPrices.size()!=5) return;
                final BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(inappPrices.get(4))
                        .build();
                Helper.billingClient.launchBillingFlow(requireActivity(), billingParams);
            }
        });
        ((BadgeImgView)view.findViewById(R.id.offer_removeads)).setImageResource(R.drawable.noads);
        ((BadgeImgView)view.findViewById(R.id.offer_removeads)).setBadgeText( "ALL" );

        // 5. REWARD VIDEO
        ((Button)view.findViewById(R.id.offer_reward_price)).setText(
                Helper.createSmallBlueButton(requireContext(), getString(R.string.free), getString(R.string.watch)));
        // Free option that makes no billing call; it needs the host to be MainActivity, which
        // plays an ad for mTool.
        view.findViewById(R.id.offer_reward_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity()==null) return;
                if(!(getActivity() instanceof MainActivity)) return;
                ((MainActivity)getActivity()).showAd(mTool);
            }
        });

        ((BadgeImgView)view.findViewById(R.id.offer_reward)).setImageResource(R.drawable.fill);
        ((BadgeImgView)view.findViewById(R.id.offer_reward)).setBadgeText( "  1  " );
        // The reward icon defaults to fill and switches by the tool name's prefix; a name matching
        // none of these prefixes keeps the fill icon.
        if(mTool!=null) {
            if(mTool.startsWith("hint")) ((BadgeImgView)view.findViewById(R.id.offer_reward)).setImageResource(R.drawable.hint);
            if(mTool.startsWith("fill")) ((BadgeImgView)view.findViewById(R.id.offer_reward)).setImageResource(R.drawable.fill);
            if(mTool.startsWith("bomb")) ((BadgeImgView)view.findViewById(R.id.offer_reward)).setImageResource(R.drawable.bomb);
        }

        // TOOL STATE
        if (MainActivity.purchasedSkus.contains("pack_1")) {
            // Owning the bundle hides every paid offer and the limited-offer banner, leaving only
            // the reward video.
            view.findViewById(R.id.offer_hint_ll).setVisibility(View.GONE);
            view.findViewById(R.id.offer_fill_ll).setVisibility(View.GONE);
            view.findViewById(R.id.offer_bomb_ll).setVisibility(View.GONE);
            view.findViewById(R.id.offer_removeads_ll).setVisibility(View.GONE);
            view.findViewById(R.id.limited_ll).setVisibility(View.GONE);
            view.findViewById(R.id.yellowBg).setVisibility(View.GONE);
            view.findViewById(R.id.lim_offer).setVisibility(View.GONE);
        }
        // Owning any single item hides that item's offer plus the whole limited bundle, whose
        // badges list all four items.
        if (MainActivity.purchasedSkus.contains("hint_tool")) {
            view.findViewById(R.id.offer_hint_ll).setVisibility(View.GONE);
            view.findViewById(R.id.limited_ll).setVisibility(View.GONE);
            view.findViewById(R.id.yellowBg).setVisibility(View.GONE);
            view.findViewById(R.id.lim_offer).setVisibility(View.GONE);
        }
        if (MainActivity.purchasedSkus.contains("fill_tool")) {
            view.findViewById(R.id.offer_fill_ll).setVisibility(View.GONE);
            view.findViewById(R.id.limited_ll).setVisibility(View.GONE);
            view.findViewById(R.id.yellowBg).setVisibility(View.GONE);
            view.findViewById(R.id.lim_offer).setVisibility(View.GONE);
        }
        if (MainActivity.purchasedSkus.contains("bomb_tool")) {
            view.findViewById(R.id.offer_bomb_ll).setVisibility(View.GONE);
            view.findViewById(R.id.limited_ll).setVisibility(View.GONE);
            view.findViewById(R.id.yellowBg).setVisibility(View.GONE);
            view.findViewById(R.id.lim_offer).setVisibility(View.GONE);
        }
        if (MainActivity.purchasedSkus.contains("pack_6")) {
            view.findViewById(R.id.offer_removeads_ll).setVisibility(View.GONE);
            view.findViewById(R.id.limited_ll).setVisibility(View.GONE);
            view.findViewById(R.id.yellowBg).setVisibility(View.GONE);
            view.findViewById(R.id.lim_offer).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Replaces every price with the error text only while the view exists, since the async
     * callback can arrive when getView returns null; the toast shows either the billing response
     * code or the local -111 or -222.
     */
    private void failure(int code) {
        View view = getView();
        if(view!=null) {
            ((Button) view.findViewById(R.id.limited_price)).setText(
                    Helper.createReverseBlueButton(requireContext(), "", getString(R.string.error)));
            ((Button) view.findViewById(R.id.offer_hint_price)).setText(R.string.error);
            ((Button) view.findViewById(R.id.offer_fill_price)).setText(R.string.error);
            ((Button) view.findViewById(R.id.offer_bomb_price)).setText(R.string.error);
            ((Button) view.findViewById(R.id.offer_removeads_price)).setText(R.string.error);
        }
        Toast.makeText(requireContext(), getString(R.string.billing_unavail) + "\n"
                + getString(R.string.errorcode) + code, Toast.LENGTH_LONG).show();
    }

}
