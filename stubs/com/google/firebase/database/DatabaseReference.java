// Stand-in for the Firebase Realtime Database's DatabaseReference: a path in the local tree of the
// FirebaseDatabase stand-in.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        StringBuilder childPath = new StringBuilder(path);
        for (String name : FirebaseDatabase.segments(pathString)) {
            childPath.append(childPath.length() == 0 ? "" : "/").append(name);
        }
        return new DatabaseReference(database, childPath.toString());
    }

    /**
     * Stores the value (a map becomes child nodes, null removes the node) and tells the listeners.
     */
    public Task<Void> setValue(Object value) {
        database.setValue(path, value);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addValueEventListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeEventListener(path, listener);
    }
}
