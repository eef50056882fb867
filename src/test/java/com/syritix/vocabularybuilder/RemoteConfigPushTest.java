/*
 * Robolectric tests of what published remote values, database config and pushes do when the app
 * starts. publish writes the values to a temporary properties file and points a system property at
 * it, which @After clears. open launches ActivityHome from the launcher intent, optionally
 * rerunning MyApplication.onCreate first. start combines the two and returns the dialog id, and
 * push starts MyFirebaseMessagingService with one key. The field app carries the running
 * controller from one start to the next so it can be closed. Because a launch acts on values
 * fetched earlier, many assertions depend on the order of the start calls.
 */
package com.syritix.vocabularybuilder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.fcm.MyFirebaseMessagingService;
import com.syritix.vocabularybuilder.test.ActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigPushTest {
    private ActivityController<ActivityHome> app;

    @After
    public void unpublish() {
        System.clearProperty(FirebaseRemoteConfig.PUBLISHED_VALUES_PROPERTY);
    }

    /** Publishes these values (';'-separated) with the shipped key. */
    static void publish(String values) throws Exception {
        // get() throws if the properties file under stubs has no decipherkey_new line.
        String key = Files.readAllLines(Paths.get("stubs/com/google/firebase/remoteconfig/published_values.properties"))
                .stream().filter(l -> l.startsWith("decipherkey_new=")).findFirst().get();
        // The file is removed when the JVM exits, and the system property names its path.
        File file = File.createTempFile("published", ".properties");
        file.deleteOnExit();
        // The key line goes first, then each ';' becomes a newline, so "a=1;b=2" becomes two
        // property lines.
        Files.write(file.toPath(), (key + "\n" + values.replace(';', '\n')).getBytes());
        System.setProperty(FirebaseRemoteConfig.PUBLISHED_VALUES_PROPERTY, file.getPath());
    }

    /** Closes old's screen, starts the app from its launcher with these extras; anew: new process. */
    static ActivityController<ActivityHome> open(ActivityController<ActivityHome> old, boolean anew, String... extras) {
        // The old screen is paused, stopped and destroyed before the next one starts.
        if (old != null) old.pause().stop().destroy();
        MyApplication application = (MyApplication) AppDriver.context();
        if (anew) {
            // appName is cleared and onCreate runs again on the same application object for a
            // new-process start.
            application.appName = null;
            application.onCreate();
        }
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // Each extra is put with the value "1", like the key of a tapped notification.
        for (String extra : extras) launch.putExtra(extra, "1");
        ActivityController<ActivityHome> app = Robolectric.buildActivity(ActivityHome.class, launch).setup();
        // the home cards, or the blocking force-update dialog that stands in their place
        AppDriver.waitUntil(() -> AppDriver.texts(app.get().getWindow().getDecorView()).stream().anyMatch(t -> t.matches("\\d+ of \\d+.*"))
                || AppDriver.dialogId(app.get()) == 103, 20000);
        return app;
    }

    /** Returns the dialog shown; until this start's fetch lands the values fetched last are in force. */
    private int start(String values, boolean again, String... extras) throws Exception {
        publish(values);
        // Later starts close the running controller and restart the application; the first passes
        // null and keeps the process.
        app = open(again ? app : null, again, extras);
        return AppDriver.dialogId(app.get());
    }

    private static void push(String key) {
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra(key, "1")).create().startCommand(0, 1);
    }

    @Test
    public void publishedMessageAndPushedTestReachThePerson() throws Exception {
        String message = "show_custom_message=true;custom_message=Quiz night;custom_message_target_version=-1";
        // The first launch shows dialog 118 carrying the message text, which the test dismisses
        // with OK.
        assertEquals(118, start(message, false));
        ActivityHome home = app.get();
        assertNotNull(DrawerNavigationTest.find(home.getSupportFragmentManager().findFragmentByTag("dialog_fragment").getView(), "Quiz night"));
        DrawerNavigationTest.answer(home, "OK");
        // These two numbers come back in the pushed test's intent as level 2 and level_type 1.
        Utility.saveLastLevel(home, 2, 1); // as the word cards leave a level learned to its end
        // Pause and resume with no new launch before the push arrives.
        app.pause().resume(); // the person left the app and comes back
        // The test push brings dialog 108; Yes starts ActivityTest.
        push("test");
        AppDriver.waitUntil(() -> AppDriver.dialogId(home) == 108, 5000);
        DrawerNavigationTest.answer(home, "Yes");
        AppDriver.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 10000);
        Intent test = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityTest.class.getName(), test.getComponent().getClassName());
        assertEquals(2, test.getIntExtra("level", 0));
        assertEquals(1, test.getIntExtra("level_type", 0));
        app.pause().resume(); // the test is closed; a later push answered Yes starts it once
        push("test");
        AppDriver.waitUntil(() -> AppDriver.dialogId(home) == 108, 5000);
        DrawerNavigationTest.answer(home, "Yes");
        AppDriver.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 10000);
        assertEquals(ActivityTest.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // About a second of idling and sleeping gives a duplicate start time to show up; none
        // must.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(shadowOf(home).getNextStartedActivity());
        // a tapped "test" notification starts the app with the key; the message was shown once only
        assertEquals(108, start(message, true, "test"));
    }

    @Test
    public void updateDialogsComeOnlyForAVersionAbove83() throws Exception {
        // Version 83 gives no dialog. Version 84 without fcupdate gives 114, and with fcupdate it
        // gives the blocking 103.
        assertEquals(0, start("fcupdate=true;fcupdate_version=83", false));
        assertEquals(114, start("fcupdate_version=84", true));
        assertEquals(103, start("fcupdate=true;fcupdate_version=84", true));
        DrawerNavigationTest.answer(app.get(), "OK");
        // OK opens the store page for this package and finishes the screen.
        assertEquals("market://details?id=com.syritix.vocabularybuilder", shadowOf(app.get()).getNextStartedActivity().getDataString());
        assertTrue(app.get().isFinishing());
        // a later start while it stays published: the dialog again, not a blank screen
        assertEquals(103, start("fcupdate=true;fcupdate_version=84", true));
    }

    @Test
    public void aForcedThemeInNightModeIsStoredOnceAndRestartsOnce() throws Exception {
        // Night mode is set before the launch, and the forced red theme is published.
        Utility.setNightMode(AppDriver.context(), true);
        publish("forced_theme=true;forced_theme_color=red");
        Intent launch = AppDriver.context().getPackageManager().getLaunchIntentForPackage(AppDriver.context().getPackageName());
        app = Robolectric.buildActivity(ActivityHome.class, launch).setup();
        // The launch finishes itself to restart, after storing "red" under "theme" in the prefs.
        AppDriver.waitUntil(app.get()::isFinishing, 20000); // restarts to apply it
        assertEquals("red", Utility.getPrefs(app.get()).getString("theme", null));
        // A second launch with the same values must stay open, so the restart happens once.
        start("forced_theme=true;forced_theme_color=red", true); // the restart shows home, no second one
        assertFalse(app.get().isFinishing());
    }

    @Test
    public void customMessageOnlyForItsVersionAndAgainOnlyWhenAlways() throws Exception {
        // The message text is stored as already shown before any launch.
        Utility.saveLastShownMessage(AppDriver.context(), "Quiz night"); // shown on an earlier launch
        String message = "show_custom_message=true;custom_message=Quiz night;custom_message_target_version=";
        // The first launch shows no dialog. The second publishes the always flag, and its result
        // is not checked: it only brings 83 with always into force for the third.
        assertEquals(0, start(message + "83", false));
        start(message + "83;show_custom_message_always=true", true);
        assertEquals(118, start(message + "82;show_custom_message_always=true", true)); // in force: 83, always
        assertEquals(0, start(message + "82;show_custom_message_always=true", true)); // in force: 82
    }

    @Test
    public void themeForcedByDatabaseConfigThenOfferedByPushAndLaunchKey() throws Exception {
        start("", false);
        ActivityHome home = app.get();
        Map<String, Object> config = new HashMap<>();
        config.put("forcedtheme", true);
        config.put("forcedthemecolor", "green");
        // Writing these fields to vocab_config/config makes the running home show the restart
        // toast, finish, start a new ActivityHome and set the theme green. All of this is checked
        // right after setValue, with no idling.
        FirebaseDatabase.getInstance().getReference().child("vocab_config").child("config").setValue(config);
        assertEquals(home.getString(R.string.force_theme_restart), ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
        assertEquals(ActivityHome.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("green", Utility.getCurrentTheme(home));
        Utility.markThemeChanged(home); // as choosing a theme in settings does
        // After a theme change, a launch with the "theme" key shows dialog 109, and Yes opens the
        // settings fragment.
        assertEquals(109, start("", true, "theme"));
        DrawerNavigationTest.answer(app.get(), "Yes");
        AppDriver.waitUntil(() -> app.get().getSupportFragmentManager().findFragmentByTag("SettingsFragment") != null, 5000);
        // A theme push now only shows the push_theme_text toast.
        push("theme");
        assertEquals(home.getString(R.string.push_theme_text), ShadowToast.getTextOfLatestToast());
    }
}
