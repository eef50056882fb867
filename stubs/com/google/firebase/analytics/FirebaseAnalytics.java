// Stand-in for Firebase Analytics (FirebaseAnalytics): events and screens are written to
// android.util.Log while collection is enabled; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored here.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * Session settings are only logged, never kept or applied.
     */
    public void setMinimumSessionDuration(long milliseconds) {
        Log.d(TAG, "minimum session duration " + milliseconds + " ms");
    }

    public void setSessionTimeoutDuration(long milliseconds) {
        Log.d(TAG, "session timeout " + milliseconds + " ms");
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.d(TAG, "event " + name + " " + params);
        }
    }

    /**
     * The activity is ignored, and there is no main-thread check as in the real method.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (collectionEnabled) {
            Log.d(TAG, "screen " + screenName + " (" + screenClassOverride + ")");
        }
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }
}
