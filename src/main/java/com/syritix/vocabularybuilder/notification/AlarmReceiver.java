package com.syritix.vocabularybuilder.notification;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.syritix.vocabularybuilder.alert.Utility;

/**
 * This class is required for showing daily notification
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Handles both the boot broadcast, which re-arms the daily alarm, and the alarm itself, which
     * posts the notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Boot completion only reschedules; any other intent, including one with no action, is
        // treated as the alarm firing.
        if (intent.getAction() != null && context != null &&
                intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            if (Utility.isWordSuggestionOn(context)) {
                NotificationHelper.scheduleDailyAlarm(context);
            }
            // Returning here keeps a reboot from posting a notification immediately.
            return;
        }
        Notification notification = NotificationHelper.buildNotification(context);
        // Reusing NOTIFICATION_ID replaces the previous day's notification instead of stacking a
        // new one.
        NotificationHelper.getNotificationManager(context).notify(NotificationHelper.NOTIFICATION_ID, notification);
        // From API 23 on the daily alarm fires once only, so the next day's alarm is set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationHelper.scheduleDailyAlarm(context);
        }
    }
}
