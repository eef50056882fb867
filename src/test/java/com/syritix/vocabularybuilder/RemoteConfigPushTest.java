package com.syritix.vocabularybuilder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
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
        String key = new BufferedReader(new InputStreamReader(FirebaseRemoteConfig.class.getResourceAsStream(
                FirebaseRemoteConfig.PUBLISHED_VALUES_RESOURCE), UTF_8)).lines().filter(l -> l.startsWith("decipherkey_new=")).findFirst().get();
        File published = File.createTempFile("confignav", ".properties");
        published.deleteOnExit();
        Files.write(published.toPath(), (key + "\n" + values.replace(';', '\n')).getBytes(UTF_8));
        System.setProperty(FirebaseRemoteConfig.PUBLISHED_VALUES_PROPERTY, published.getPath());
    }

    /**
     * Publishes the values and starts the app from its launcher with the extras; again = the app
     * was closed and starts anew in a new process. Remote config keeps the values activated last,
     * so those are in force until this start's fetch lands.
     */
    private ActivityHome start(String values, boolean again, String... extras) throws Exception {
        publish(values);
        if (again) {
            app.pause().stop().destroy();
            ((Application) AppDriver.context()).onCreate();
        }
        Intent launch = AppDriver.context().getPackageManager().getLaunchIntentForPackage(AppDriver.context().getPackageName());
        for (String extra : extras) launch.putExtra(extra, "1");
        app = Robolectric.buildActivity(ActivityHome.class, launch).setup();
        ActivityHome home = app.get();
        AppDriver.waitUntil(() -> AppDriver.texts(home.getWindow().getDecorView()).stream().anyMatch(t -> t.matches("\\d+ of \\d+.*")), 20000);
        return home;
    }

    private static void push(String key) {
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra(key, "1")).create().startCommand(0, 1);
    }

    /** The texts of the app's dialog; answer clicks its button with that label. */
    private static String dialog(ActivityHome home) {
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
        return AppDriver.texts(dialog.getView()).toString();
    }

    @Test
    public void publishedMessageAndPushedTestReachThePerson() throws Exception {
        String message = "show_custom_message=true;custom_message=Quiz night;custom_message_target_version=-1";
        ActivityHome home = start(message, false);
        assertEquals(118, AppDriver.dialogId(home));
        assertTrue(dialog(home).contains("Quiz night"));
        DrawerNavigationTest.answer(home, "OK");
        // a level learned to its last card (the word cards store it); the person leaves and returns
        Utility.saveLastLevel(home, 2, 1);
        app.pause().resume();
        push("test");
        AppDriver.waitUntil(() -> AppDriver.dialogId(home) == 108, 5000);
        DrawerNavigationTest.answer(home, "Yes");
        AppDriver.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 10000);
        Intent test = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityTest.class.getName(), test.getComponent().getClassName());
        assertEquals(2, test.getIntExtra("level", 0));
        assertEquals(1, test.getIntExtra("level_type", 0));
        // the message was shown once: the next start does not repeat it
        assertEquals(0, AppDriver.dialogId(start(message, true)));
    }

    @Test
    public void updateDialogsComeOnlyForAVersionAbove83() throws Exception {
        assertEquals(0, AppDriver.dialogId(start("fcupdate=true;fcupdate_version=83", false)));
        assertEquals(114, AppDriver.dialogId(start("fcupdate_version=84", true)));
        ActivityHome home = start("fcupdate=true;fcupdate_version=84", true);
        assertEquals(103, AppDriver.dialogId(home));
        DrawerNavigationTest.answer(home, "OK");
        assertEquals("market://details?id=com.syritix.vocabularybuilder", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void customMessageOnlyForItsVersionAndAgainOnlyWhenAlways() throws Exception {
        Utility.saveLastShownMessage(AppDriver.context(), "Quiz night"); // shown on an earlier launch
        String message = "show_custom_message=true;custom_message=Quiz night;custom_message_target_version=";
        assertEquals(0, AppDriver.dialogId(start(message + "83", false)));
        assertEquals(0, AppDriver.dialogId(start(message + "83;show_custom_message_always=true", true)));
        assertEquals(118, AppDriver.dialogId(start(message + "82;show_custom_message_always=true", true)));
        assertEquals(0, AppDriver.dialogId(start(message + "82;show_custom_message_always=true", true)));
    }

    @Test
    public void searchSwitchAndDatabaseConfigForcingATheme() throws Exception {
        ActivityHome home = start("search_enable=false", false);
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_search_gone));
        assertNull(menu.findItem(R.id.action_search));
        Map<String, Object> config = new HashMap<>();
        config.put("forcedtheme", true);
        config.put("forcedthemecolor", "green");
        FirebaseDatabase.getInstance().getReference().child("vocab_config").child("config").setValue(config);
        assertEquals(home.getString(R.string.force_theme_restart), ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
        assertEquals(ActivityHome.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("green", Utility.getCurrentTheme(home));
    }

    @Test
    public void pushAndLaunchKeysTestAndTheme() throws Exception {
        push("theme");
        assertNull(ShadowToast.getTextOfLatestToast()); // no theme changed yet
        Utility.saveLastLevel(AppDriver.context(), 1, 2);
        Utility.markThemeChanged(AppDriver.context());
        start("", false); // the database is in place from the first start on
        assertEquals(108, AppDriver.dialogId(start("", true, "test")));
        ActivityHome home = start("", true, "theme");
        assertEquals(109, AppDriver.dialogId(home));
        DrawerNavigationTest.answer(home, "Yes");
        AppDriver.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("SettingsFragment") != null, 5000);
        push("theme");
        assertEquals(home.getString(R.string.push_theme_text), ShadowToast.getTextOfLatestToast());
    }
}
