// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): a request that no ad
// service here ever fills.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The error code every load in this stand-in ends with: no ad to deliver. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
