// Stand-in for Firebase Auth (FirebaseAuth), with no server: signInWithCredential accepts a Google
// id token in the form of a JWT (header.payload.signature, Base64url) whose JSON payload names the
// account's "email", as the Google sign-in stand-in makes them; the signature is not checked. The
// signed-in user's email is kept in the app's shared preferences until signOut.
package com.google.firebase.auth;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static final String USER_EMAIL = "user_email";
    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final SharedPreferences preferences;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
        preferences = app.getApplicationContext().getSharedPreferences("com.google.firebase.auth", 0);
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String email = preferences.getString(USER_EMAIL, null);
        return email != null ? new FirebaseUser(email) : null;
    }

    /**
     * The task is complete when this returns.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        try {
            String[] parts = credential.idToken.split("\\.");
            JSONObject payload = new JSONObject(new String(
                    Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                    StandardCharsets.UTF_8));
            String email = payload.optString("email");
            if (TextUtils.isEmpty(email)) {
                throw new IllegalArgumentException("The id token names no email");
            }
            preferences.edit().putString(USER_EMAIL, email).commit();
            source.setResult(new AuthResult() {
            });
        } catch (Exception e) {
            source.setException(new FirebaseException("The supplied auth credential is malformed", e));
        }
        return source.getTask();
    }

    public void signOut() {
        preferences.edit().remove(USER_EMAIL).commit();
    }
}
