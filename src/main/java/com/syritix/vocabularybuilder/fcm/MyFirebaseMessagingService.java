/*
 * Receives Firebase Cloud Messaging messages, logs their metadata and acts on the data payload.
 * onMessageReceived passes a non-empty data map to handleDataMessage, which looks at each key.
 * "test" raises the shared NotificationObserver and "theme" may show a toast, while "launch" and
 * "practice" are accepted without action. A notification payload is only logged.
 */
package com.syritix.vocabularybuilder.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.Utility;

import java.util.Map;
import java.util.Set;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Utility.logDebug("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
    // An empty data map skips handling entirely. A message can carry both a data part and a
    // notification part, and then both branches run.
    if (remoteMessage.getData().size() > 0) {
      Utility.logDebug("MyFirebaseMsgService",
          "Message data payload: " + remoteMessage.getData());
      Utility.logDebug("MyFirebaseMsgService",
          "Message data getFrom: " + remoteMessage.getFrom());
      Utility.logDebug("MyFirebaseMsgService",
          "Message data getMessageId: " + remoteMessage.getMessageId());
      Utility.logDebug("MyFirebaseMsgService",
          "Message data getMessageType: " + remoteMessage.getMessageType());
      handleDataMessage(remoteMessage.getData());
    }

    if (remoteMessage.getNotification() != null) {
      Utility.logDebug("MyFirebaseMsgService", "Message Notification Body: " +
          remoteMessage.getNotification().getBody());
      Utility.logDebug("MyFirebaseMsgService", "Message data getLink: " +
          remoteMessage.getNotification().getLink());
      Utility.logDebug("MyFirebaseMsgService", "Message data getTitle: " +
          remoteMessage.getNotification().getTitle());
      Utility.logDebug("MyFirebaseMsgService", "Message data getTag: " +
          remoteMessage.getNotification().getTag());
    }
  }

  private void handleDataMessage(Map<String, String> notificationData) {
    Utility.logDebug("MyFirebaseMsgService", "Short lived task is done.");
    Set<String> keys = notificationData.keySet();
    // Keys are visited in the map's own iteration order, and unrecognized keys fall through the
    // switch without effect.
    for (String key : keys) {
      Utility.logDebug("MyFirebaseMsgService", "Key: " + key + " Value: " + notificationData.get(key).toString());
      switch (key) {
        case "launch":
          break;
        case "practice":
          break;
        case "test":
          NotificationObserver.getInstance().raise();
          break;
        case "theme":
          // The toast shows only when Utility.isThemeChangedOnce reports true for the application
          // context.
          if (Utility.isThemeChangedOnce(getApplicationContext())) {
            Utility.showToast(getApplicationContext(),
                getApplicationContext().getString(R.string.push_theme_text));
          }
          break;
      }
    }
  }
}
