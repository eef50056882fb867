/*
 * Drives ActivityHome's settings screen under Robolectric as a user would: it opens the drawer,
 * taps the settings row with real touch events, then clicks switches and presses keys on seek
 * bars. Each test checks what the screen shows, what Utility has stored, and which alarms or
 * activities follow. When a change makes the app finish and start itself again, restart builds the
 * next ActivityHome from the started intent, so stored values are read by a new instance. Premium
 * actions without a purchase must raise dialog 129, which declineUpgrade answers no; tests that
 * need the purchase pass a remove_ads purchase to onPurchasesUpdated first.
 */
package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.android.billingclient.api.Purchase;
import com.syritix.vocabularybuilder.alert.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Searches the whole window's decor view, so toolbar, drawer and fragment texts are found
     * together.
     */
    private static List<String> texts(ActivityHome home) {
        return AppDriver.texts(home.getWindow().getDecorView());
    }
    /** Opens the drawer and taps its settings row (position 10) with a finger. */
    private static ActivityHome openSettings(ActivityHome home) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // RecyclerView only creates view holders for rows it has laid out, so row 10 may have none
        // until the list scrolls to it and lays out again; the wait covers that.
        RecyclerView list = home.findViewById(R.id.drawerList);
        list.scrollToPosition(10);
        AppDriver.waitUntil(() -> list.findViewHolderForAdapterPosition(10) != null, 5000);
        View row = list.findViewHolderForAdapterPosition(10).itemView;
        // getLeft and getTop are relative to the list, the row's parent, which gives the
        // coordinates list.dispatchTouchEvent expects, aimed at the row's centre.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart is a tap, not a scroll or long press, so the
        // drawer's own touch handling picks the row, as with a finger.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The vibration switch appearing is the sign that the settings screen is in place; every
        // later lookup depends on it.
        AppDriver.waitUntil(() -> home.findViewById(R.id.vibration_switch) != null, 5000);
        return home;
    }

    /**
     * performClick runs the view's click listener directly; the waitUntil with an always-true
     * condition and no timeout is the same settle step that press and tapDrawerItem use after
     * their input.
     */
    private static void click(ActivityHome home, int id) {
        home.findViewById(id).performClick();
        AppDriver.waitUntil(() -> true, 0);
    }

    /**
     * Only ACTION_DOWN is sent; a SeekBar moves its progress by its key increment on key down, so
     * one call is one step.
     */
    private static void press(ActivityHome home, int id, int key) {
        home.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        AppDriver.waitUntil(() -> true, 0);
    }

    /** Shown dialog 129 is answered "no". */
    private static void declineUpgrade(ActivityHome home) {
        // Fails at once if a different dialog, or none, is showing, then presses the dialog
        // fragment's negative button and waits until the id reads 0, as it does with no dialog up.
        assertEquals(129, AppDriver.dialogId(home));
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog_fragment")).getView()
                .findViewById(R.id.negativeButton).performClick();
        AppDriver.waitUntil(() -> AppDriver.dialogId(home) == 0, 5000);
    }

    /** Follows the restart the app asked for: the old screen goes, the started intent comes up. */
    private static ActivityController<ActivityHome> restart(ActivityController<ActivityHome> old) {
        // Precondition: the old activity must have called finish; otherwise there is no restart to
        // follow.
        assertTrue(old.get().isFinishing());
        // getNextStartedActivity takes the intent out of the queue, so one restart consumes one
        // started intent.
        Intent next = shadowOf(old.get()).getNextStartedActivity();
        // The old activity is torn down before the new one is built, as the system would do.
        old.pause().stop().destroy();
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class, next).setup();
        // The SettingsFragment extra decides where the new activity lands, so the wait looks for
        // the settings switch or for the home screen's "Basic Words", with up to 20 s for either.
        boolean settings = next.getBooleanExtra("SettingsFragment", false);
        AppDriver.waitUntil(() -> settings ? controller.get().findViewById(R.id.vibration_switch) != null
                : texts(controller.get()).contains("Basic Words"), 20000);
        return controller;
    }

    @Test
    public void switchesShowAndStoreTheirStateAcrossARestart() {
        ActivityController<ActivityHome> controller = AppDriver.startHome();
        ActivityHome home = openSettings(controller.get());
        assertEquals("Settings", home.getTitle().toString());
        assertTrue(texts(home).containsAll(List.of("Vibration is on", "Word of the day is on", "Night mode is off")));
        // Turns vibration and word of the day off and turns adding searches to favourites on; the
        // last is checked as on after the second start.
        click(home, R.id.vibration_switch);
        click(home, R.id.word_suggestion_switch);
        click(home, R.id.add_search_to_fav);
        assertTrue(texts(home).containsAll(List.of("Vibration is off", "Word of the day is off")));
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        // With word of the day off, no alarm is left scheduled.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // The notification settings row opens the system's per-app notification screen, with this
        // app's package name as the extra.
        click(home, R.id.notification_settings);
        Intent system = shadowOf(home).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", system.getAction());
        assertEquals(home.getPackageName(), system.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // Back leaves settings for the home screen before the activity is destroyed.
        home.onBackPressed();
        AppDriver.waitUntil(() -> texts(home).contains("Basic Words"), 10000);
        controller.pause().stop().destroy();

        // A second start in the same process, so the switch states shown can only come from what
        // was stored.
        ActivityHome again = openSettings(AppDriver.startHome().get());
        assertTrue(texts(again).containsAll(List.of("Vibration is off", "Word of the day is off")));
        assertTrue(((CompoundButton) again.findViewById(R.id.add_search_to_fav)).isChecked());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Turning word of the day on again schedules an alarm straight away.
        click(again, R.id.word_suggestion_switch);
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm() != null);
    }

    @Test
    public void unpaidPremiumThemesAndSeekBarsOnlyOfferTheUpgrade() {
        ActivityHome home = openSettings(AppDriver.startHome().get());
        // Red is a premium theme; without a purchase the click only offers the upgrade.
        click(home, R.id.switchThemeButtonRed);
        declineUpgrade(home);
        // After the refusal nothing restarts and the stored theme stays "blue".
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("blue", Utility.getCurrentTheme(home));

        // DPAD_RIGHT would raise the derivatives limit above its starting 3, which needs the
        // purchase; after the no, both the label and the stored value stay at 3.
        press(home, R.id.seekbar_derivatives, KeyEvent.KEYCODE_DPAD_RIGHT);
        declineUpgrade(home);
        assertTrue(texts(home).contains("Derivatives shown: 3"));
        assertEquals(3, Utility.getIntPref(home, "max_derivatives"));
    }

    @After
    public void unpublish() {
        // The purple test publishes remote config values through a system property; clearing it
        // after every test keeps them from reaching later tests in the same process.
        System.clearProperty(com.google.firebase.remoteconfig.FirebaseRemoteConfig.PUBLISHED_VALUES_PROPERTY);
    }

    @Test
    public void unpaidAutoNextAndSynonymsSwitchesTurnOffFreelyAndOnlyOfferTheUpgrade() {
        // both stored while the remove-ads purchase was owned
        Utility.setJumpAutoNext(AppDriver.context(), true);
        // Both are stored as on before the screen opens, so the switches start checked.
        Utility.setSynonymsDuringTest(AppDriver.context(), true);
        ActivityHome home = openSettings(AppDriver.startHome().get());
        // For each switch: turning it off raises no dialog and leaves it off; turning it on again
        // raises the upgrade offer, and after the no it stays off.
        for (int id : new int[] {R.id.synonyms_during_test, R.id.auto_next_switch}) {
            assertTrue(((CompoundButton) home.findViewById(id)).isChecked());
            click(home, id);
            assertEquals(0, AppDriver.dialogId(home));
            assertFalse(((CompoundButton) home.findViewById(id)).isChecked());
            click(home, id);
            declineUpgrade(home);
            assertFalse(((CompoundButton) home.findViewById(id)).isChecked());
        }
        // Both settings end up stored as off.
        assertFalse(Utility.isSynonymsDuringTest(home));
        assertFalse(Utility.isJumpAutoNext(home));
    }

    @Test
    public void nightModeRestartsInBlackAndBack() {
        ActivityController<ActivityHome> controller = AppDriver.startHome();
        // The theme the app starts with, kept to compare after night mode goes off again.
        int blue = controller.get().getThemeResId();
        // Night mode makes the app finish and start again; restart follows it back to the settings
        // screen.
        click(openSettings(controller.get()), R.id.night_mode_switch);
        controller = restart(controller);
        assertEquals(R.style.MyMaterialThemeBlack, controller.get().getThemeResId());
        assertTrue(texts(controller.get()).contains("Night mode is on"));

        // The restarted activity shows settings again, so the same switch id can be clicked on it.
        click(controller.get(), R.id.night_mode_switch);
        controller = restart(controller);
        assertEquals(blue, controller.get().getThemeResId());
        assertTrue(texts(controller.get()).contains("Night mode is off"));
    }

    @Test
    public void afterAPurchaseSeekBarsTrimWordsAndPremiumThemesApply() throws Exception {
        ActivityController<ActivityHome> controller = AppDriver.startHome();
        // An acknowledged remove_ads purchase; restart then asserts that the app finishes and
        // starts itself again after it.
        controller.get().onPurchasesUpdated(Collections.singletonList(new Purchase(
                "{\"productId\":\"remove_ads\",\"orderId\":\"GPA.1\",\"acknowledged\":true}", "test")));
        controller = restart(controller);
        ActivityHome home = openSettings(controller.get());
        // Two key steps take the limit from 3 to 1 with no upgrade dialog, since the purchase is
        // owned.
        press(home, R.id.seekbar_derivatives, KeyEvent.KEYCODE_DPAD_LEFT);
        press(home, R.id.seekbar_derivatives, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, AppDriver.dialogId(home));
        assertTrue(texts(home).contains("Derivatives shown: 1"));
        home.onBackPressed(); // leaving settings reads the limits back
        AppDriver.waitUntil(() -> texts(home).contains("Basic Words"), 10000);
        // With a limit of 1, "a;b;c" is trimmed to its first entry, "a".
        assertEquals("a", Utility.formatDerivatives("a;b;c", false));

        // The same red theme that only offered the upgrade before now applies and restarts the
        // app.
        click(openSettings(home), R.id.switchThemeButtonRed);
        controller = restart(controller);
        assertEquals(R.style.MyMaterialThemeRed, controller.get().getThemeResId());
        // The limit of 1 set before the theme change is still shown after the restart.
        assertTrue(texts(controller.get()).contains("Derivatives shown: 1"));
        click(controller.get(), R.id.switchThemeButtonBlue);
        controller = restart(controller);
        assertEquals(R.style.MyMaterialThemeBlue, controller.get().getThemeResId());
    }

    @Test
    public void paidDragToZeroKeepsOneAndPurpleIsRefusedInNightMode() throws Exception {
        // Published before the app starts, so the app reads theme_grey_purple=true when it loads
        // its config.
        RemoteConfigPushTest.publish("theme_grey_purple=true");
        ActivityController<ActivityHome> controller = AppDriver.startHome();
        controller.get().onPurchasesUpdated(Collections.singletonList(new Purchase(
                "{\"productId\":\"remove_ads\",\"orderId\":\"GPA.1\",\"acknowledged\":true}", "test")));
        controller = restart(controller);
        ActivityHome home = openSettings(controller.get());
        SeekBar bar = home.findViewById(R.id.seekbar_derivatives);
        bar.setKeyProgressIncrement(bar.getMax()); // one step from 3 to the far left, as a drag
        // The one step would take progress from 3 to 0, yet the bar, its label and the stored
        // value all end at 1.
        press(home, R.id.seekbar_derivatives, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, bar.getProgress());
        assertTrue(texts(home).contains("Derivatives shown: 1"));
        assertEquals(1, Utility.getIntPref(home, "max_derivatives"));

        // Night mode on, then a restart into it, so purple is tried while night mode is active.
        click(home, R.id.night_mode_switch);
        controller = restart(controller);
        click(controller.get(), R.id.switchThemeButtonPurple);
        // Purple is refused with the change_night_mode toast: no finish, and the theme preference
        // stays "blue" or unset, as getString falls back to "blue".
        assertEquals(controller.get().getString(R.string.change_night_mode), ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().isFinishing());
        assertEquals("blue", Utility.getPrefs(controller.get()).getString("theme", "blue"));
    }
}
