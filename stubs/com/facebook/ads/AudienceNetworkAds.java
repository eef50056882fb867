// Stand-in for Facebook Audience Network's AudienceNetworkAds: there is no ad service to set up
// here, and so no separate ad process either.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static boolean isInAdsProcess(Context context) {
        return false;
    }

    public static void initialize(Context context) {
    }
}
