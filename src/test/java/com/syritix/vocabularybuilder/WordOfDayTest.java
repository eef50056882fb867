package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;

import com.syritix.vocabularybuilder.alert.DatabaseHelper;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.notification.AlarmReceiver;
import com.syritix.vocabularybuilder.search.SearchCursorAdapter.SearchWordItem;
import com.syritix.vocabularybuilder.search.SearchResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WordOfDayTest {

    private static AlarmManager alarms() {
        return (AlarmManager) AppDriver.context().getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppDriver.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires the scheduled alarm, as AlarmManager would at its time. */
    private static void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        AppDriver.waitUntil(() -> !shadowOf(notifications()).getAllNotifications().isEmpty(), 5000);
    }

    /** Taps the posted notification: its content intent starts ActivityHome. */
    private static ActivityHome tapNotification(ActivityController<ActivityHome> running) {
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        running.pause().stop().destroy();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, tap).setup().get();
        AppDriver.waitUntil(() -> AppDriver.dialogId(home) == 119, 10000);
        return home;
    }

    private static String dialogBody(ActivityHome home) {
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
        return dialog.getArguments().getString("body");
    }

    @Test
    public void alarmAtSevenPostsTheNotificationWhoseTapOffersAWordThatOpens() throws Exception {
        ActivityController<ActivityHome> running = AppDriver.startHome();
        ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        ComponentName receiver = new ComponentName(AppDriver.context(), AlarmReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                AppDriver.context().getPackageManager().getComponentEnabledSetting(receiver));

        fire(alarm);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Vocabulary Builder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AppDriver.context().getString(R.string.notification_content),
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notifications().getNotificationChannel(notification.getChannelId()) != null);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityHome.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("word_of_day", false));

        ActivityHome home = tapNotification(running);
        String body = dialogBody(home);
        home.getSupportFragmentManager().findFragmentByTag("dialog_fragment").getView()
                .findViewById(R.id.positiveButton).performClick();
        Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SearchResultActivity.class.getName(), opened.getComponent().getClassName());
        // the offered word is now marked shown
        SearchWordItem shown = Utility.getDatabase(home).getSearchWords().stream()
                .filter(i -> body.startsWith(i.getWord() + "\n")).findFirst().get();
        assertTrue(shown.isFavorite());
    }

    @Test
    public void offersOnlyAWordNotShownYet() throws Exception {
        ActivityController<ActivityHome> running = AppDriver.startHome();
        DatabaseHelper db = Utility.getDatabase(running.get());
        List<SearchWordItem> words = db.getSearchWords();
        SearchWordItem left = words.get(words.size() / 2);
        for (SearchWordItem item : words) {
            if (item != left) {
                db.updateWordOfDay(item.getId());
            }
        }
        fire(shadowOf(alarms()).getNextScheduledAlarm());
        assertEquals(left.getWord() + AppDriver.context().getString(R.string.learn_more), dialogBody(tapNotification(running)));
    }

    @Test
    public void settingOffCancelsTheAlarmAndABootReArmsItOnlyWhenOn() {
        ActivityHome home = AppDriver.startHome().get();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        Utility.setWordSuggestionOn(home, false);
        Utility.updateWordSuggestionNotification(home);
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        home.sendBroadcast(boot);
        AppDriver.waitUntil(() -> true, 0);
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());

        Utility.setWordSuggestionOn(home, true);
        home.sendBroadcast(boot);
        AppDriver.waitUntil(() -> shadowOf(alarms()).getNextScheduledAlarm() != null, 5000);
        assertEquals(7, hourOf(shadowOf(alarms()).getNextScheduledAlarm()));
        // a boot posts no notification
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertFalse(home.isFinishing());
    }

    private static int hourOf(ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        return at.get(Calendar.HOUR_OF_DAY);
    }
}
