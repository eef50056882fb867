// Stand-in for Firebase Instance ID (FirebaseInstanceId): the token of this app install, a random
// id made on first use and kept in the app's shared preferences.
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences preferences =
                app.getApplicationContext().getSharedPreferences("com.google.firebase.iid", 0);
        String token = preferences.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(TOKEN, token).commit();
        }
        return token;
    }
}
