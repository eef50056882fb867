/*
 * Starts app-wide services at process start and manages ads shared by the whole app: a Google
 * interstitial, a Facebook Audience Network interstitial used as a fallback, and a batch of Google
 * native ads kept in a public list. Every load and show path first checks Utility.shouldShowAds.
 * Interstitials reload themselves after being closed or dismissed, Facebook load errors retry a
 * bounded number of times, and showInterstitial tries Google before Facebook.
 */
package com.syritix.vocabularybuilder;

import android.app.Application;

import io.fabric.sdk.android.Fabric;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.syritix.vocabularybuilder.alert.Utility;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    public String appName;
    private com.google.android.gms.ads.InterstitialAd googleInterstitial;
    private  InterstitialAd facebookInterstitial;
    private com.google.android.gms.ads.AdLoader nativeAdLoader;
    /**
     * Counts consecutive Facebook load errors; it is reset to 0 when an ad loads.
     */
    private short facebookRetryCount;
    /**
     * Filled by the native ad loader as ads arrive. nativeAdsNeedReload turns true once the loader
     * stops loading after an ad or a failure, and nothing in this class sets it back.
     */
    public List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    public boolean nativeAdsNeedReload = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Utility.incrementLaunches(Utility.getPrefs(this));
        com.google.firebase.FirebaseApp.initializeApp(this);
        Fabric.with(this, new com.crashlytics.android.Crashlytics());
        initAds();
    }
    public void initAds(){
        if(Utility.shouldShowAds(this)){
            MobileAds.initialize(this, getString(R.string.ad_app_id));
            loadGoogleInterstitial();
            // Inside the Audience Network's own ad process the method stops after the Google
            // interstitial, so the Facebook setup, the Facebook interstitial and the native ads
            // are started only outside that process.
            if(AudienceNetworkAds.isInAdsProcess(this) == true){
               return;
            }
            AudienceNetworkAds.initialize(this);
            loadFacebookInterstitial();
            loadNativeAds();
        }
    }

    private com.google.android.gms.ads.InterstitialAd createGoogleInterstitial(){
        // Create the InterstitialAd and set the adUnitId.
        com.google.android.gms.ads.InterstitialAd interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // Closing an ad requests the next one at once, so an ad can be ready for the next
        // showInterstitial call.
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener(){
            @Override
            public void onAdLoaded() {
                Utility.logError("MyApplication","mInterstitialAd Google onAdLoaded addLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Utility.logError("MyApplication","mInterstitialAd Google onAdFailedToLoad mInterstitialAd error " + errorCode);
            }

            @Override
            public void onAdClosed() {
                Utility.logDebug("MyApplication","mInterstitialAd Google onAdClosed addClosed");
                loadGoogleInterstitial();
            }
        });
        return interstitialAd;
    }

    /**
     * Google is tried first. Facebook is tried only when the Google ad is missing or not loaded,
     * and when neither shows, a log line is the only result. Any exception is logged and reported
     * instead of reaching the caller.
     */
    public void showInterstitial() {
        if(Utility.shouldShowAds(this)){
            try{
                if (googleInterstitial != null &&  googleInterstitial.isLoaded()) {
                    googleInterstitial.show();
                    Utility.logDebug("MyApplication","mInterstitialAd showInterstitial");
                }else if (showFacebookInterstitial() == false){
                    Utility.logError("MyApplication","Interstitial showInterstitial Google or Facebook ad not loaded");
                }
            }catch (Exception e){
                Utility.logErrorWithThrowable("MyApplication", "showInterstitial " + e.getMessage(), e);
                Utility.reportException("MyApplication", "showInterstitial " + e.getMessage(), e);
            }
        }
    }

    private void loadGoogleInterstitial() {
        if(Utility.shouldShowAds(this)){
            // The Google ad object is created once and reused, so its listener is attached only
            // once.
            if(googleInterstitial == null){
                googleInterstitial = createGoogleInterstitial();
            }

            // Skips the request while one is in flight or a loaded ad is still unshown, so
            // repeated calls do not stack requests.
            if (!googleInterstitial.isLoading() && !googleInterstitial.isLoaded()) {
                com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                googleInterstitial.loadAd(adRequest);
            }
        }
    }

    private void loadFacebookInterstitial() {
        if(Utility.shouldShowAds(this)){
            // The listener is attached only when the object is first created; retries reuse the
            // same object and listener.
            if (this.facebookInterstitial == null) {
                facebookInterstitial = new InterstitialAd(this, getString(R.string.facebook_adv_sdk_key));
                facebookInterstitial.setAdListener(new AbstractAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        facebookRetryCount++;
                        // Retries while the error count is below 5: errors 1 to 4 each trigger a
                        // reload and the fifth does not, so a run of failures ends after five
                        // attempts. The count returns to 0 only on a successful load.
                        if(facebookRetryCount < 5){
                            loadFacebookInterstitial();
                        }
                        Utility.logError("MyApplication","Interstitial Facebook onError " + adError.getErrorMessage() + ", numOfReloadTry " + facebookRetryCount);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        facebookRetryCount = 0;
                        Utility.logError("MyApplication","Interstitial Facebook onAdLoaded ");
                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        Utility.logDebug("MyApplication","Interstitial Facebook onLoggingImpression ");
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        loadFacebookInterstitial();
                    }

                    @Override
                    public void onInterstitialDisplayed(Ad ad) {

                    }
                });
            }
            // A request is made only when no ad is loaded, so a loaded ad waiting to be shown is
            // kept.
            if (!facebookInterstitial.isAdLoaded()) {
                facebookInterstitial.loadAd();
            }
        }
    }

    /**
     * Returns the result of show only for a loaded, still-valid ad. An invalidated ad triggers a
     * reload, guarded against any Throwable, and the method returns false so the caller knows
     * nothing was shown.
     */
    private boolean showFacebookInterstitial() {
        if (this.facebookInterstitial != null && this.facebookInterstitial.isAdLoaded()) {
            if(this.facebookInterstitial.isAdInvalidated() == false){
                return this.facebookInterstitial.show();
            }else{
                try{
                    this.facebookInterstitial.loadAd();
                }catch (Throwable e){
                    Utility.logErrorWithThrowable("MyApplication", "Interstitial showFacebookAds " + e.getMessage(), e );
                }
            }
        }
        return false;
    }

    /**
     * Only the Google interstitial is refreshed here.
     */
    public void refreshInterstitial(){
        loadGoogleInterstitial();
    }

    private void loadNativeAds() {
        if(Utility.shouldShowAds(this) == false){
            return;
        }
        String nativeAdUnitId = getString(R.string.google_native_ads);
        com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(this, nativeAdUnitId);
        nativeAdLoader =  builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                nativeAds.add(unifiedNativeAd);
                // The flag is set only when the loader has finished the whole batch, not after
                // each ad.
                if (!nativeAdLoader.isLoading()) {
                    nativeAdsNeedReload = true;
                }
            }
        }).withAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Utility.logError("MainActivity","The previous native ad failed to load. Attempting to"
                        + " load another.");
                if (!nativeAdLoader.isLoading()) {
                    nativeAdsNeedReload = true;
                }

            }

        }).build();
        // Requests up to five native ads in one call; each arrives separately through the listener
        // above.
        nativeAdLoader.loadAds(new com.google.android.gms.ads.AdRequest.Builder().build(), 5);

    }
}
