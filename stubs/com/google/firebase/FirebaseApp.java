// Stand-in for Firebase's FirebaseApp: holds the application context that the other Firebase
// stand-ins (remote config, database, storage, auth, instance ID) work with. Each new application
// context makes a new default app, and with it new instances of those services.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (defaultApp == null || defaultApp.applicationContext != applicationContext) {
            defaultApp = new FirebaseApp(applicationContext);
            Log.i("FirebaseApp", "FirebaseApp initialization successful");
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
