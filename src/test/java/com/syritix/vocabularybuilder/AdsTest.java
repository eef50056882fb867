/*
 * Robolectric tests of the application's interstitial and banner ad paths. Both ad SDK packages
 * are instrumented, so the GoogleAd and FacebookAd shadows can replace their load, show and loaded
 * checks. Each shadowed load appends to the static calls log and then still runs the SDK's own
 * loadAd through a reflector. Each show logs itself and clears its loaded flag. Tests set
 * googleLoaded or facebookLoaded to decide which ad the app sees as ready, then read calls to
 * learn which paths ran. The static state outlives each test instance, so reset clears it after
 * every test.
 */
package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.syritix.vocabularybuilder.alert.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The ad stand-ins run as they are; the shadows log loads and shows, and report an ad loaded when a test says so. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi",
        instrumentedPackages = {"com.google.android.gms.ads", "com.facebook.ads"},
        shadows = {AdsTest.GoogleAd.class, AdsTest.FacebookAd.class})
public class AdsTest {
    // An ordered log of shadowed SDK calls, with entries such as "google load" or "facebook show";
    // it is static so the shadows, which Robolectric creates, can write to it.
    static final List<String> calls = new ArrayList<>();
    // Each flag is what isLoaded or isAdLoaded returns; a show sets its flag back to false, so one
    // loaded ad serves one show.
    static boolean googleLoaded;
    static boolean facebookLoaded;

    @After
    public void reset() {
        calls.clear();
        googleLoaded = false;
        facebookLoaded = false;
    }

    private static MyApplication app() {
        return (MyApplication) AppDriver.context();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Opens a screen by drawer item index and waits until the home text is gone, then goes back
    // and waits until it returns; the tests look for an interstitial after that return.
    private static void leaveScreen(ActivityHome home, int drawerItem) {
        home.onDrawerItemClick(null, drawerItem);
        AppDriver.waitUntil(() -> !AppDriver.texts(home.getWindow().getDecorView()).contains("Basic Words"), 10000);
        home.onBackPressed();
        AppDriver.waitUntil(() -> AppDriver.texts(home.getWindow().getDecorView()).contains("Basic Words"), 10000);
    }

    /** From the app's start: loads asked for, banner shown; leaving settings or custom words shows a loaded interstitial 500 ms later. */
    @Test
    public void adPathsRunFromTheStart() {
        ActivityHome home = AppDriver.startHome().get();
        assertTrue(calls.toString(), calls.contains("google load") && calls.contains("facebook load"));
        // Reads the app's private flag directly: the start should leave native ads marked for a
        // reload.
        assertTrue(ReflectionHelpers.<Boolean>getField(app(), "nativeAdsNeedReload"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ad_view).getVisibility());

        // Item 10 leaves settings; with nothing loaded, 600 ms, which is past the 500 ms delay, go
        // by with no show.
        leaveScreen(home, 10);
        idleFor(600);
        assertFalse(calls.toString(), calls.contains("google show") || calls.contains("facebook show"));

        // With Google marked loaded, leaving custom words (item 3) takes the same path and now
        // shows the ad.
        googleLoaded = true;
        leaveScreen(home, 3);
        idleFor(600);
        assertTrue(calls.toString(), calls.contains("google show"));
    }

    @Test
    public void failedFacebookLoadsStopAtFive() {
        // Facebook loads fail in this environment; after ten seconds of looper time the app's
        // retries must have stopped at five.
        idleFor(10000);
        assertEquals(calls.toString(), 5, Collections.frequency(calls, "facebook load"));
    }

    /** Google's ad first, Facebook's only when Google has none; a closed Google ad asks for the next. */
    @Test
    public void showInterstitialTriesGoogleThenFacebook() {
        // Runs the startup work first, so the loads it posts are logged before the flags are set.
        shadowOf(Looper.getMainLooper()).idle();
        googleLoaded = true;
        facebookLoaded = true;
        // Google is tried first; its show clears googleLoaded, so the second call falls through to
        // Facebook.
        app().showInterstitial();
        assertEquals("google show", calls.get(calls.size() - 1));
        app().showInterstitial();
        assertEquals("facebook show", calls.get(calls.size() - 1));

        // Reaches the app's Google interstitial and the listener it was given, then closes the ad
        // by hand the way the SDK would.
        Object google = ReflectionHelpers.getField(app(), "googleInterstitial");
        ReflectionHelpers.<AdListener>getField(google, "adListener").onAdClosed();
        assertEquals("google load", calls.get(calls.size() - 1));
    }

    /** With premium set before the app starts, none of the ad paths runs. */
    @Test
    @Config(application = AdsTest.PremiumApp.class)
    public void premiumRunsNoAdPath() {
        ActivityHome home = AppDriver.startHome().get();
        assertEquals(View.GONE, home.findViewById(R.id.ad_view).getVisibility());
        idleFor(1000);
        assertEquals(Collections.emptyList(), calls);
    }

    // Premium is set before super.onCreate, so the app's own start already reads it.
    public static class PremiumApp extends TestMyApplication {
        @Override
        public void onCreate() {
            Utility.setPremiumUser(this, true);
            Utility.setNotConfigured(this, true);
            super.onCreate();
        }
    }

    // @Direct skips the shadow, so a loadAd through this view reaches the SDK's own method instead
    // of recursing into the shadow's loadAd.
    @ForType(com.google.android.gms.ads.InterstitialAd.class)
    interface GoogleAdDirect {
        @Direct void loadAd(AdRequest request);
    }

    @Implements(com.google.android.gms.ads.InterstitialAd.class)
    public static class GoogleAd {
        /**
         * The SDK object this shadow belongs to, injected by Robolectric for the reflector call.
         */
        @RealObject com.google.android.gms.ads.InterstitialAd real;

        @Implementation protected boolean isLoaded() {
            return googleLoaded;
        }

        @Implementation protected void show() {
            calls.add("google show");
            googleLoaded = false;
        }

        @Implementation protected void loadAd(AdRequest request) {
            calls.add("google load");
            reflector(GoogleAdDirect.class, real).loadAd(request);
        }
    }

    @ForType(com.facebook.ads.InterstitialAd.class)
    interface FacebookAdDirect {
        @Direct void loadAd();
    }

    @Implements(com.facebook.ads.InterstitialAd.class)
    public static class FacebookAd {
        @RealObject com.facebook.ads.InterstitialAd real;

        @Implementation protected boolean isAdLoaded() {
            return facebookLoaded;
        }

        /**
         * Never invalidated, so only facebookLoaded changes what the app can see.
         */
        @Implementation protected boolean isAdInvalidated() {
            return false;
        }

        @Implementation protected boolean show() {
            calls.add("facebook show");
            facebookLoaded = false;
            // Reports that the show went through.
            return true;
        }

        @Implementation protected void loadAd() {
            calls.add("facebook load");
            reflector(FacebookAdDirect.class, real).loadAd();
        }
    }
}
