/*
 * Process-wide Observable singleton: any component can call raise() to notify every registered
 * Observer at once, with no argument.
 */
package com.syritix.vocabularybuilder.fcm;

import com.syritix.vocabularybuilder.alert.Utility;

import java.util.Observable;

public class NotificationObserver extends Observable {
    private static NotificationObserver instance;

    public static NotificationObserver getInstance() {
        if (instance == null) {
            instance = new NotificationObserver();
        }
        return instance;
    }
    public void raise() {
        Utility.logDebug("NotificationObserver", "Raise Notification");
        // java.util.Observable requires setChanged before notifyObservers, otherwise observers are
        // not called.
        setChanged();
        notifyObservers();
    }

}
