/*
 * Follows the word-of-the-day alarm from scheduling to the dialog its notification opens. Tests
 * mark every searchable word but one as shown with updateWordOfDay, fire the scheduled alarm, wait
 * for the notification, then start ActivityHome from the notification's content intent as a tap
 * would. The dialog must offer the one word left. Scheduling is checked on the shadow
 * AlarmManager: one alarm, at 7:00 the next day, set again after it fires, and re-armed on boot
 * only while the setting is on.
 */
package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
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
import android.os.Looper;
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
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WordOfDayTest {

    /**
     * Shadows the application's AlarmManager, the one the app schedules on.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppDriver.context().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppDriver.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The alarm goes off (as AlarmManager sends it at its time); the person taps the notification. */
    private static DialogFragment fireAndTap(ActivityController<ActivityHome> running) throws Exception {
        // Sends the alarm's PendingIntent directly; the shadow would not fire it by itself.
        alarms().peekNextScheduledAlarm().operation.send();
        AppDriver.waitUntil(() -> !shadowOf(notifications()).getAllNotifications().isEmpty(), 5000);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // The running activity is destroyed, so the tap starts a new one from the notification's
        // saved intent.
        running.pause().stop().destroy();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // the dialog is posted for uptime 1000 ms, long past on a device: let the clock get there
        AppDriver.waitUntil(() -> {
            // Each check advances the main looper's clock by 100 ms, up to 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return AppDriver.dialogId(home) == 119;
        }, 10000);
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
    }

    /**
     * The trigger time in the default time zone, to read its day and hour.
     */
    private static Calendar at(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        return at;
    }

    @Test
    public void alarmAtSevenPostsTheNotificationWhoseTapOffersAWordNotShownYetThatOpens() throws Exception {
        ActivityController<ActivityHome> running = AppDriver.startHome();
        DatabaseHelper db = Utility.getDatabase(running.get());
        List<SearchWordItem> words = db.getSearchWords();
        // The middle word is left unshown; every other word is marked as offered.
        SearchWordItem left = words.get(words.size() / 2);
        words.stream().filter(i -> i != left).forEach(i -> db.updateWordOfDay(i.getId()));
        // Starting the app schedules exactly one alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());
        Calendar at = at(alarms().peekNextScheduledAlarm());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The day of year is compared with today plus one, and the time must be 7:00.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The alarm receiver is enabled, so the alarm can reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, AppDriver.context().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(AppDriver.context(), AlarmReceiver.class)));

        DialogFragment dialog = fireAndTap(running);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Vocabulary Builder", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AppDriver.context().getString(R.string.notification_content), notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notifications().getNotificationChannel(notification.getChannelId()) != null);

        // The dialog body is the word left, followed by the learn_more text.
        assertEquals(left.getWord() + AppDriver.context().getString(R.string.learn_more), dialog.getArguments().getString("body"));
        ActivityHome home = (ActivityHome) dialog.getActivity();
        // The positive button opens SearchResultActivity for a result.
        dialog.getView().findViewById(R.id.positiveButton).performClick();
        Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SearchResultActivity.class.getName(), opened.getComponent().getClassName());
        // the offered word is now marked shown
        assertTrue(db.getSearchWords().stream().allMatch(SearchWordItem::isFavorite));
    }

    @Test
    public void aFiredAlarmSetsTheNextDaysAndTheLastWordLeftIsOffered() throws Exception {
        ActivityController<ActivityHome> running = AppDriver.startHome();
        DatabaseHelper db = Utility.getDatabase(running.get());
        List<SearchWordItem> words = db.getSearchWords();
        // This time the last word in the list is left unshown.
        SearchWordItem last = words.get(words.size() - 1);
        words.stream().filter(i -> i != last).forEach(i -> db.updateWordOfDay(i.getId()));
        // Firing through the shadow must leave exactly one alarm again, once more at 7:00.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        AppDriver.waitUntil(() -> !shadowOf(notifications()).getAllNotifications().isEmpty(), 5000);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(7, at(alarms().peekNextScheduledAlarm()).get(Calendar.HOUR_OF_DAY));

        // fireAndTap fires the newly set alarm, and its dialog offers the last word.
        DialogFragment dialog = fireAndTap(running);
        assertEquals(last.getWord() + AppDriver.context().getString(R.string.learn_more), dialog.getArguments().getString("body"));
    }

    @Test
    public void aBootReArmsTheAlarmOnlyWhenTheSettingIsOn() {
        ActivityHome home = AppDriver.startHome().get();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The setting is off and applied before the boot, so the alarm set at start is gone.
        Utility.setWordSuggestionOn(home, false);
        Utility.updateWordSuggestionNotification(home);
        home.sendBroadcast(boot);
        AppDriver.waitUntil(() -> true, 0);
        // With the setting off, the boot broadcast schedules nothing.
        assertNull(alarms().peekNextScheduledAlarm());

        Utility.setWordSuggestionOn(home, true);
        home.sendBroadcast(boot);
        // With the setting on, the boot sets the 7:00 alarm again but posts no notification.
        AppDriver.waitUntil(() -> alarms().peekNextScheduledAlarm() != null, 5000);
        assertEquals(7, at(alarms().peekNextScheduledAlarm()).get(Calendar.HOUR_OF_DAY));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
