// Stand-in for Google Mobile Ads' MobileAds: there is no ad service to set up here, and the
// rewarded video ad it hands out never loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd() {
            private RewardedVideoAdListener listener;

            @Override
            public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
                this.listener = listener;
            }

            @Override
            public boolean isLoaded() {
                return false;
            }

            @Override
            public void show() {
            }

            @Override
            public void loadAd(String adUnitId, AdRequest request) {
                // As with the real service, the outcome arrives later on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        }
                    }
                });
            }
        };
    }
}
