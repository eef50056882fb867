// Stand-in for Firebase Auth's AuthCredential: the tokens of a sign-in provider, made by
// GoogleAuthProvider.getCredential.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
