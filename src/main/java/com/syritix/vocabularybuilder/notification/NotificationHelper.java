/*
 * Schedules, builds and cancels the app's word-of-the-day alarms and notification.
 * scheduleDailyAlarm points AlarmManager at AlarmReceiver for 7 AM the next day. buildNotification
 * produces the notification that AlarmReceiver posts under NOTIFICATION_ID, which opens
 * ActivityHome when tapped. scheduleReminderAlarm sends the same receiver a broadcast every
 * fifteen minutes under REMINDER_ID, and scheduling the daily alarm cancels that reminder. The two
 * request codes keep the two PendingIntents distinct, so cancelDailyAlarm and disableReceiver can
 * each rebuild and cancel just one of them.
 */
package com.syritix.vocabularybuilder.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.syritix.vocabularybuilder.ActivityHome;
import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.Utility;

import java.util.Calendar;

/**
 * Contains several helper function for notifications
 */
public class NotificationHelper {

    /**
     * Hold the manager and PendingIntent from the latest scheduling call; each call overwrites
     * them.
     */
    private static AlarmManager dailyAlarmManager;
    private static PendingIntent dailyAlarmIntent;

    private static AlarmManager reminderAlarmManager;
    private static PendingIntent reminderIntent;

    private static String TAG = "NotificationHelper";
    /**
     * Serves both as the daily alarm's request code and as the notification id, so each posted
     * word-of-the-day notification replaces the previous one.
     */
    public static int NOTIFICATION_ID = 100;
    /**
     * Request code of the fifteen-minute reminder broadcast. A PendingIntent matches another only
     * with the same request code and intent, which is how disableReceiver finds this one.
     */
    public static int REMINDER_ID = 101;

    /**
     * Schedules the daily alarm for 7 AM of the next day. The receiver is first disabled
     * and then enabled again before the alarm is set; from API 23 on
     * setExactAndAllowWhileIdle is used, below that an inexact daily repeating alarm.
     */
    public static void scheduleDailyAlarm(Context context) {
        Calendar updateTime = Calendar.getInstance();

        // Set the alarm to start at 7 AM tomorrow
        updateTime.setTimeInMillis(System.currentTimeMillis());
        // Always moves to the next day, even before 7 AM: at 05:00 on the 31st the result is 07:00
        // on the 1st of the next month, since Calendar rolls an overflowing day over. Seconds and
        // milliseconds keep their current values.
        updateTime.set(Calendar.DATE, updateTime.get(Calendar.DATE) + 1);
        updateTime.set(Calendar.HOUR_OF_DAY, 7);
        updateTime.set(Calendar.MINUTE, 0);

        // Disabling the receiver also cancels any reminder alarm set by scheduleReminderAlarm. The
        // receiver is enabled again just below, before the daily alarm is set.
        disableReceiver(context, AlarmReceiver.class);

        ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        Intent intent = new Intent(context, AlarmReceiver.class);
        // Uses the same request code and intent on every call, so AlarmManager replaces the
        // earlier daily alarm instead of adding a second one.
        dailyAlarmIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        dailyAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // With setInexactRepeating(), you have to use one of the AlarmManager interval
        // constants--in this case, AlarmManager.INTERVAL_DAY.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dailyAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, dailyAlarmIntent);
        } else {
            // The exact alarm fires once only, so AlarmReceiver calls scheduleDailyAlarm again
            // for the next day when it fires.
            dailyAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), dailyAlarmIntent);
        }

    }

    /**
     * this function create notification to show
     */
    public static Notification buildNotification(Context context) {

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification notification;

        Intent intent = new Intent(context, ActivityHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("word_of_day", true);
        // FLAG_UPDATE_CURRENT makes an existing pending intent with this code take the new extras,
        // so the word_of_day flag is present.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            notification = new NotificationCompat.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.notification_content))
                    .setAutoCancel(true).build();
        } else {
            String notifyChannel = "my_channel_01";
            String channelName = context.getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(notifyChannel, channelName, importance);

            notification = new Notification.Builder(context, notifyChannel)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.notification_content))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true).build();

            // Creating a channel whose id already exists adds no duplicate, so calling this on
            // every build is allowed. It must happen before the notification is posted.
            getNotificationManager(context).createNotificationChannel(mChannel);
        }

        return notification;
    }


    /**
     * The broadcast carries no action, so AlarmReceiver treats it as the alarm firing: it posts
     * the notification and, from API 23, reschedules the daily alarm. ELAPSED_REALTIME does not
     * wake the device, so a firing during sleep waits until the device wakes. The first firing
     * comes about fifteen minutes after the call.
     */
    public static void scheduleReminderAlarm(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        reminderIntent = PendingIntent.getBroadcast(context, REMINDER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        reminderAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // repeats every 15 minutes
        reminderAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                reminderIntent);
    }



    /**
     * Rebuilds a PendingIntent equal to the one from scheduleDailyAlarm (same receiver, request
     * code NOTIFICATION_ID) so AlarmManager can match and cancel it; the reminder alarm is left
     * alone. Failures are logged and reported, not rethrown.
     */
    public static void cancelDailyAlarm(final Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            PendingIntent displayIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(displayIntent);

        } catch (Exception e) {
            Utility.logErrorWithThrowable(TAG, "error in cancelAlarmRTC", e);
            Utility.reportException(e, TAG, "error in cancelAlarmRTC");
        }
    }

    /**
     * Disables the given receiver component without killing the process. It then cancels the
     * REMINDER_ID broadcast both in AlarmManager and as a PendingIntent, so a later
     * scheduleReminderAlarm gets a fresh one.
     */
    private static void disableReceiver(Context context, Class<?> cls) {
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        Intent intent = new Intent(context, cls);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REMINDER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
