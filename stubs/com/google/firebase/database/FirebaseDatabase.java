// Stand-in for the Firebase Realtime Database (FirebaseDatabase), with a local in-memory tree in
// place of the server: values set under a path are kept as nested maps, and the value listeners of
// that node, of the nodes above it and of the nodes below it are called on the main thread with a
// snapshot of their node.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final FirebaseApp app;
    private Object root;
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    void setValue(String path, Object value) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            root = put(root, segments(path), 0, copy(value));
            for (Map.Entry<String, List<ValueEventListener>> entry : listeners.entrySet()) {
                String listened = entry.getKey();
                if (listened.isEmpty() || path.isEmpty() || listened.equals(path)
                        || path.startsWith(listened + "/") || listened.startsWith(path + "/")) {
                    for (ValueEventListener listener : entry.getValue()) {
                        calls.add(call(listener, listened));
                    }
                }
            }
        }
        dispatch(calls);
    }

    void addValueEventListener(String path, ValueEventListener listener) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            List<ValueEventListener> list = listeners.get(path);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(path, list);
            }
            list.add(listener);
            calls.add(call(listener, path));
        }
        dispatch(calls);
    }

    synchronized void removeEventListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list != null) {
            while (list.remove(listener)) {
                // every registration of this listener on the node goes
            }
        }
    }

    /**
     * The call of the listener with a snapshot of the node as it is now.
     */
    private Runnable call(final ValueEventListener listener, String path) {
        Object value = root;
        List<String> names = segments(path);
        for (String name : names) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(name) : null;
        }
        final DataSnapshot snapshot = new DataSnapshot(
                names.isEmpty() ? null : names.get(names.size() - 1), copy(value));
        return new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        };
    }

    /**
     * Listeners are called on the main thread: at once when on it, else posted to it.
     */
    private static void dispatch(List<Runnable> calls) {
        for (Runnable call : calls) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                call.run();
            } else {
                new Handler(Looper.getMainLooper()).post(call);
            }
        }
    }

    /**
     * Returns the node with value put under the path below it; empty nodes are dropped.
     */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> children = node instanceof Map
                ? (Map<String, Object>) node : new TreeMap<String, Object>();
        Object child = put(children.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            children.remove(path.get(index));
        } else {
            children.put(path.get(index), child);
        }
        return children.isEmpty() ? null : children;
    }

    /**
     * Maps are copied deeply (keys as strings, empty maps dropped); other values are kept as they
     * are.
     */
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> children = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = copy(entry.getValue());
            if (child != null) {
                children.put(String.valueOf(entry.getKey()), child);
            }
        }
        return children.isEmpty() ? null : children;
    }

    static List<String> segments(String path) {
        List<String> names = new ArrayList<>();
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }
}
