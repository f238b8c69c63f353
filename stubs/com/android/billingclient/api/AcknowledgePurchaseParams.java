// Stand-in for Google Play Billing Library's AcknowledgePurchaseParams, written for this project.
package com.android.billingclient.api;

/**
 * In this stub build() accepts a missing token, unlike the library, which throws
 * IllegalArgumentException.
 */
public class AcknowledgePurchaseParams {
    String purchaseToken;

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
