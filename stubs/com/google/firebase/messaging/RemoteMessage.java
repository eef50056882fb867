// Stand-in for Firebase Cloud Messaging's RemoteMessage, made from the message's map as it arrives:
// the keys "from", "google.message_id", "message_type" and "gcm.notification.title" / ".body" /
// ".tag" / ".link" are the message's own fields (a notification message has a title or a body),
// every other key is the data payload.
package com.google.firebase.messaging;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Map<String, String> fields = new HashMap<>();
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Map<String, String> message) {
        for (Map.Entry<String, String> entry : message.entrySet()) {
            String key = entry.getKey();
            if (key.equals("from") || key.equals("google.message_id") || key.equals("message_type")
                    || key.startsWith(NOTIFICATION_PREFIX)) {
                fields.put(key, entry.getValue());
            } else {
                data.put(key, entry.getValue());
            }
        }
    }

    public String getFrom() {
        return fields.get("from");
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getMessageId() {
        return fields.get("google.message_id");
    }

    public String getMessageType() {
        return fields.get("message_type");
    }

    public Notification getNotification() {
        if (fields.containsKey(NOTIFICATION_PREFIX + "title")
                || fields.containsKey(NOTIFICATION_PREFIX + "body")) {
            return new Notification();
        }
        return null;
    }

    public class Notification {

        private Notification() {
        }

        public String getTitle() {
            return fields.get(NOTIFICATION_PREFIX + "title");
        }

        public String getBody() {
            return fields.get(NOTIFICATION_PREFIX + "body");
        }

        public String getTag() {
            return fields.get(NOTIFICATION_PREFIX + "tag");
        }

        public Uri getLink() {
            String link = fields.get(NOTIFICATION_PREFIX + "link");
            return link != null ? Uri.parse(link) : null;
        }
    }
}
