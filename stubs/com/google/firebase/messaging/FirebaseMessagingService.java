// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a pushed message is delivered
// by starting the service with an intent whose extras are the message's map (see RemoteMessage);
// onMessageReceived then gets it on the main thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Map<String, String> message = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    message.put(key, String.valueOf(extras.get(key)));
                }
            }
            onMessageReceived(new RemoteMessage(message));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
