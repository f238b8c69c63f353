// Stand-in for Google Play Billing Library's BillingClient (com.android.billingclient:billing),
// written for this project. It talks to no store: nothing is ever bought through it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Offline store: it knows the app's products and prices, answers "not bought" and cancels every
 * billing flow. Callbacks are posted to the main thread, as with the real library.
 */
public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private static final String TAG = "BillingClient";

    // Fixed part of the catalogue, sku -> price in micros.
    private static final Map<String, Long> INAPP_PRICES = new LinkedHashMap<>();
    private static final Map<String, Long> SUBS_PRICES = new LinkedHashMap<>();
    // Every shipped paid ("bxb") picture costs the same.
    private static final long PICTURE_PRICE = 990000;

    static {
        INAPP_PRICES.put("pack_1", 4990000L);
        INAPP_PRICES.put("hint_tool", 1990000L);
        INAPP_PRICES.put("fill_tool", 2490000L);
        INAPP_PRICES.put("bomb_tool", 2990000L);
        INAPP_PRICES.put("pack_6", 3490000L);
        SUBS_PRICES.put("unicorn_main", 2990000L);
        SUBS_PRICES.put("unicorn_main_month", 7990000L);
        SUBS_PRICES.put("unicorn_main_year", 29990000L);
    }

    // Owned purchases, shared by all clients; only tests add to it.
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
        for (Map.Entry<String, Long> e : INAPP_PRICES.entrySet())
            products.put(e.getKey(), new SkuDetails(e.getKey(), SkuType.INAPP, e.getValue()));
        for (Map.Entry<String, Long> e : SUBS_PRICES.entrySet())
            products.put(e.getKey(), new SkuDetails(e.getKey(), SkuType.SUBS, e.getValue()));

        // Paid pictures: "x_" asset folders, png files with "bxb" in the name. The sku is built
        // the same way as in Helper.shouldShowBlueIcon.
        try {
            for (String folder : context.getAssets().list("")) {
                if (!folder.startsWith("x_")) continue;
                for (String file : context.getAssets().list(folder)) {
                    if (!file.endsWith(".png") || !file.contains("bxb")) continue;
                    String sku = folder + "." + file.replace('(', '.').replace(')', '.').replace('-', '_');
                    products.put(sku, new SkuDetails(sku, SkuType.INAPP, PICTURE_PRICE));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot list assets", e);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /** Test-only: makes the store report sku as bought (PURCHASED, not yet acknowledged). */
    public static void addOwnedPurchase(String sku) {
        // Everything but the subscriptions (tools, packs, pictures) is an in-app product.
        String type = SUBS_PRICES.containsKey(sku) ? SkuType.SUBS : SkuType.INAPP;
        ownedPurchases.add(new Purchase(sku, type, "token." + sku));
    }

    /** Test-only: forgets every purchase added with addOwnedPurchase. */
    public static void clearOwnedPurchases() {
        ownedPurchases.clear();
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : ownedPurchases) {
            if (purchase.type.equals(skuType)) list.add(purchase);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skusList) {
            SkuDetails details = products.get(sku);
            if (details != null && details.type.equals(params.type)) list.add(details);
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The flow "starts", then the user is reported as having backed out.
        Log.i(TAG, "Billing flow for " + params.skuDetails.getSku() + ": no store, cancelled");
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }
}
