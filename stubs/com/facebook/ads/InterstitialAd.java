// Stand-in for Facebook Audience Network's InterstitialAd: a load never delivers an ad and ends,
// on the main thread, in the listener's onError.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isAdLoaded() {
        return false;
    }

    /** No ad is ever loaded, so there is never a valid one to show. */
    public boolean isAdInvalidated() {
        return true;
    }

    public boolean show() {
        return false;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onError(InterstitialAd.this, new AdError("No fill"));
                }
            }
        });
    }
}
