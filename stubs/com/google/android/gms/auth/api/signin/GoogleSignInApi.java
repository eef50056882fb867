// Stand-in for Google Sign-In's GoogleSignInApi (Auth.GoogleSignInApi). The sign-in intent asks the
// device's account picker for a Google account; the picker's result intent names the account in
// EXTRA_EMAIL (AccountManager.KEY_ACCOUNT_NAME, as the picker returns it) and may add EXTRA_ID and
// EXTRA_ID_TOKEN. Without an id the account's id is made from its email, and without an id token
// the token is an unsigned JWT whose payload holds the id ("sub") and the email ("email").
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {
    String EXTRA_EMAIL = AccountManager.KEY_ACCOUNT_NAME;
    String EXTRA_ID = "com.google.android.gms.auth.api.signin.EXTRA_ID";
    String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.EXTRA_ID_TOKEN";

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    void signOut(GoogleApiClient client);
}
