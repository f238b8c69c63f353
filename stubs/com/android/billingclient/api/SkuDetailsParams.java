// Stand-in for Google Play Billing Library's SkuDetailsParams, written for this project.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skusList;
    String type;

    private SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        /**
         * This stub checks neither field, unlike the library, which throws
         * IllegalArgumentException when the type or list is unset.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
