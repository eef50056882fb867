// Stand-in for Firebase Remote Config (FirebaseRemoteConfig), with a local file in place of the
// server: setDefaults reads the <entry><key/><value/></entry> pairs of an XML resource; fetch reads
// the published values, a Java properties file (UTF-8) named by the system property
// "firebase.remoteconfig.published", else the classpath resource
// /com/google/firebase/remoteconfig/published_values.properties, and fails when it cannot be read
// or the device has no network; activateFetched makes the fetched values the active ones.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final String PUBLISHED_VALUES_PROPERTY = "firebase.remoteconfig.published";
    public static final String PUBLISHED_VALUES_RESOURCE =
            "/com/google/firebase/remoteconfig/published_values.properties";

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long fetchedAt;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public synchronized void setDefaults(int resourceId) {
        XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId);
        try {
            defaults.clear();
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null && value != null) {
                        defaults.put(key, value);
                    }
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the defaults XML " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    /**
     * Values fetched less than cacheExpirationSeconds ago are kept; otherwise the published values
     * are read again. The task is complete when this returns.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (fetched != null
                && System.currentTimeMillis() - fetchedAt < cacheExpirationSeconds * 1000) {
            source.setResult(null);
            return source.getTask();
        }
        try {
            if (!isNetworkConnected(app.getApplicationContext())) {
                throw new IOException("No network connection");
            }
            fetched = readPublishedValues();
            fetchedAt = System.currentTimeMillis();
            source.setResult(null);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /**
     * Returns false when there are no fetched values that are not active yet.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        if (defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return "";
    }

    public synchronized boolean getBoolean(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        // Only the text "true", in any letter case, counts as true here, while the real Remote
        // Config also reads values such as "1", "yes" or "on" as true.
        return value != null && Boolean.parseBoolean(value.trim());
    }

    public synchronized long getLong(String key) {
        Long value = parseLong(active.get(key));
        if (value == null) {
            value = parseLong(defaults.get(key));
        }
        return value != null ? value : 0;
    }

    private static Long parseLong(String value) {
        try {
            return value != null ? Long.valueOf(value.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> readPublishedValues() throws IOException {
        String file = System.getProperty(PUBLISHED_VALUES_PROPERTY);
        InputStream in = file != null ? new FileInputStream(file)
                : FirebaseRemoteConfig.class.getResourceAsStream(PUBLISHED_VALUES_RESOURCE);
        if (in == null) {
            throw new IOException("No published values at " + PUBLISHED_VALUES_RESOURCE);
        }
        Properties properties = new Properties();
        try {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        Map<String, String> values = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name));
        }
        return values;
    }

    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
