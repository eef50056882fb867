// Stand-in for the Google Play Billing library's SkuDetailsParams: which skus of which type to
// ask details for.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    private List<String> skusList;
    private String skuType;

    private SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public String getSkuType() {
        return skuType;
    }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        /**
         * Returns the builder's own object, so later setters still change it; the real one copies.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
