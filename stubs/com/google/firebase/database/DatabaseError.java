// Stand-in for the Firebase Realtime Database's DatabaseError. The local tree of the stand-in
// never cancels a listener, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
