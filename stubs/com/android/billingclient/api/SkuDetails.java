// Stand-in for Google Play Billing Library's SkuDetails, written for this project.
package com.android.billingclient.api;

import java.util.Locale;

public class SkuDetails {
    private final String sku;
    final String type;
    private final long priceAmountMicros;

    SkuDetails(String sku, String type, long priceAmountMicros) {
        this.sku = sku;
        this.type = type;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    /** Formatted price, e.g. 4990000 micros gives "4.99 USD". */
    public String getPrice() {
        long cents = priceAmountMicros / 10000;
        return String.format(Locale.US, "%d.%02d USD", cents / 100, cents % 100);
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
