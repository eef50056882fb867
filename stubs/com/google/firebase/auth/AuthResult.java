// Stand-in for Firebase Auth's AuthResult: the result of a successful signInWithCredential.
package com.google.firebase.auth;

public interface AuthResult {
}
