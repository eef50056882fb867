// Stand-in for Firebase Storage (FirebaseStorage), with a local folder in place of the bucket: the
// folder named by the system property "firebase.storage.dir", else "firebase-storage" under
// java.io.tmpdir. Objects are files under their path in that folder.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    public static final String STORAGE_DIR_PROPERTY = "firebase.storage.dir";

    private static FirebaseStorage instance;

    private final FirebaseApp app;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    File getFolder() {
        return new File(System.getProperty(STORAGE_DIR_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));
    }
}
