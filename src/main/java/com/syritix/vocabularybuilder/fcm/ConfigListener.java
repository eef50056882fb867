/*
 * Keeps one shared listener on the "vocab_config" node of the Firebase Realtime Database. When
 * data arrives it looks for the child keyed "config", maps it to a Config, installs that as the
 * shared Config instance and then tells the home activity to react. addListener and removeListener
 * attach and detach this same object, so they are meant to be paired. clearInstance drops the
 * singleton, so the next getInstance builds a fresh listener bound to the activity passed then.
 */
package com.syritix.vocabularybuilder.fcm;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.syritix.vocabularybuilder.ActivityHome;
import com.syritix.vocabularybuilder.alert.Utility;

public class ConfigListener implements ValueEventListener {
    private static ConfigListener instance;
    private DatabaseReference reference;
    private ActivityHome activity;

    /**
     * The activity argument is used only when the instance is first created; later calls return
     * the existing listener with its original activity until clearInstance runs.
     */
    public static ConfigListener getInstance(ActivityHome activity) {
        if (instance == null) {
            instance = new ConfigListener(activity);
        }
        return instance;
    }

    private ConfigListener(ActivityHome activity) {
        this.activity = activity;
        // Root reference of the default database; the child path is chosen in addListener and
        // removeListener.
        reference = FirebaseDatabase.getInstance().getReference();

    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        Utility.logDebug("FirebaseDBHelper", "onDataChange ");
        try {
            // While the shared Config reports database config as disabled, incoming snapshots are
            // ignored entirely.
            if (!Config.getInstance().isDisabledbconfig()) {
                // Each direct child of vocab_config is checked, and only the one keyed "config" is
                // mapped.
                for (DataSnapshot postsnapshot : dataSnapshot.getChildren()) {
                    if (postsnapshot.getKey().equals("config")) {
                        Config config = postsnapshot.getValue(Config.class);
                        if (config != null && activity != null) {
                            Utility.logError("FirebaseDBHelper", "onDataChange " + config.isMasteredcardview());
                            Utility.logDebug("FirebaseDBHelper", "got latest config search " + config.toString());
                            // Config is replaced before the activity is notified, so
                            // onConfigChange() already sees the new values.
                            Config.getInstance().setConfig(config);
                            activity.onConfigChange();

                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from mapping or from the activity callback is logged and reported
            // instead of propagating out of the Firebase callback.
            Utility.logError("FirebaseDBHelper", e.getMessage());
            Utility.reportException(e, "FirebaseDBHelper", "onDataChange " + e.getMessage());
        }
    }

    @Override
    public void onCancelled(DatabaseError firebaseError) {

    }

    public void addListener() {
        // Firebase delivers the current value once right after attaching, then again on every
        // later change of vocab_config.
        reference.child("vocab_config").addValueEventListener(this);
    }

    public void removeListener() {
        // Removal matches by listener object, which works here because the singleton is the same
        // instance passed to addListener.
        reference.child("vocab_config").removeEventListener(this);
    }

    public static void clearInstance() {
        instance = null;
    }
}
