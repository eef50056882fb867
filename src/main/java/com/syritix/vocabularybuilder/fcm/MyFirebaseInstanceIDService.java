/*
 * Reacts to a Firebase instance ID token refresh: onTokenRefresh fetches the current token from
 * FirebaseInstanceId, logs it, and hands it to sendRegistrationToServer.
 */
package com.syritix.vocabularybuilder.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.syritix.vocabularybuilder.alert.Utility;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
  @Override
  public void onTokenRefresh() {
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    Utility.logDebug("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);
    sendRegistrationToServer(refreshedToken);
  }
  private void sendRegistrationToServer(String token) {
  }
}
