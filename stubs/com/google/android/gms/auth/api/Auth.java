// Stand-in for Google Play services' Auth: the Google sign-in API and its implementation over the
// device's account picker (see GoogleSignInApi for what the picker's result intent carries).
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API =
            new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            // The client is ignored: the device's account picker stands in for the real Google
            // sign-in screen.
            return AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    false, null, null, null, null);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data != null ? data.getStringExtra(EXTRA_EMAIL) : null;
            if (TextUtils.isEmpty(email)) {
                return new GoogleSignInResult(null);
            }
            String id = data.getStringExtra(EXTRA_ID);
            if (TextUtils.isEmpty(id)) {
                id = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
            }
            String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
            if (TextUtils.isEmpty(idToken)) {
                try {
                    // Unlike a real Google id token this one is unsigned (alg none), and without
                    // an id the id is a UUID made from the email.
                    idToken = base64Url(new JSONObject().put("alg", "none").toString()) + "."
                            + base64Url(new JSONObject().put("sub", id).put("email", email).toString())
                            + ".";
                } catch (JSONException e) {
                    return new GoogleSignInResult(null);
                }
            }
            return new GoogleSignInResult(new GoogleSignInAccount(id, idToken));
        }

        @Override
        public void signOut(GoogleApiClient client) {
            // Only logs here; the real API also clears the account signed in to the app.
            Log.d("GoogleSignInApi", "signOut");
        }
    };

    private Auth() {
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
