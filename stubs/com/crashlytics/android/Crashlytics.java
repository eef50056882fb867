// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): exceptions and messages it is
// given are written to android.util.Log; nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
