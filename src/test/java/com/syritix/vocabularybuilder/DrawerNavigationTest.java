package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.level.LevelFragment;
import com.syritix.vocabularybuilder.settings.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DrawerNavigationTest {
    private ActivityController<ActivityHome> app;

    @After
    public void unpublish() {
        System.clearProperty(com.google.firebase.remoteconfig.FirebaseRemoteConfig.PUBLISHED_VALUES_PROPERTY);
    }

    /** The shown view with this text below root, or null. */
    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        AppDriver.waitUntil(() -> true, 0);
    }

    /** Clicks the button with this label in the app's dialog. */
    static void answer(ActivityHome home, String label) {
        click(home.getSupportFragmentManager().findFragmentByTag("dialog_fragment").getView(), label);
    }

    /** Lets the screen draw frames for a second, so that the drawer slides. */
    private static void frames(ActivityHome home) {
        Bitmap screen = Bitmap.createBitmap(411, 891, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            home.getWindow().getDecorView().draw(new Canvas(screen));
        }
    }

    private static boolean drawerOpen(ActivityHome home) {
        return ((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    /** Opens the drawer with a long press on back and taps the row with this title. */
    private static void tapDrawer(ActivityHome home, String title) {
        home.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(home);
        assertTrue(drawerOpen(home));
        View rows = home.findViewById(R.id.drawerList), row = find(rows, title);
        while (row.getParent() != rows) row = (View) row.getParent();
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(home);
        assertFalse(drawerOpen(home));
    }

    private static Intent started(ActivityHome home) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    private static void waitForText(ActivityHome home, String text) {
        AppDriver.waitUntil(() -> find(home.findViewById(R.id.container_body), text) != null, 10000);
    }

    @Test
    public void drawerItemsLandWhereTheySay() {
        ActivityHome home = AppDriver.startHome().get();
        assertEquals(Arrays.asList("Home", "Test Levels", "Favourites", "Custom Words", "Share App", "Rate App", "Sign In",
                "Mastered Words", "English Idioms", "English Dictionary", "Settings", "Send Feedback", "Privacy Policy", "Exit"),
                AppDriver.texts(home.findViewById(R.id.drawerList)));
        assertEquals("V 2.4 - 83", ((TextView) home.findViewById(R.id.app_version)).getText().toString());
        tapDrawer(home, "Settings");
        AppDriver.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("SettingsFragment") instanceof SettingsFragment, 10000);
        assertEquals("Settings", home.getTitle().toString());
        tapDrawer(home, "Home");
        waitForText(home, "Learn This Section");
        tapDrawer(home, "Share App");
        assertEquals(home.getString(R.string.share_text) + Utility.config.getShortUrl(), started(home).getStringExtra(Intent.EXTRA_TEXT));
        tapDrawer(home, "Rate App");
        assertEquals("market://details?id=com.syritix.vocabularybuilder", started(home).getDataString());
        tapDrawer(home, "English Idioms");
        assertEquals("market://details?id=com.example.idioms", started(home).getDataString());
        tapDrawer(home, "English Dictionary");
        assertEquals("market://details?id=com.example.dictionary.english", started(home).getDataString());
        tapDrawer(home, "Send Feedback");
        assertEquals("feedback@vocab.example", started(home).getData().getSchemeSpecificPart());
        tapDrawer(home, "Privacy Policy");
        assertEquals("https://privacypolicies.com/privacy/view/example-policy", started(home).getDataString());
        tapDrawer(home, "Exit");
        answer(home, "Yes");
        assertTrue(home.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenTheSearchThenStepsBackByScreen() {
        ActivityHome home = AppDriver.startHome().get();
        home.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(home);
        home.onBackPressed();
        frames(home);
        assertFalse(drawerOpen(home));
        AppDriver.waitUntil(() -> ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search) != null, 10000);
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        home.onBackPressed();
        assertTrue(search.isIconified());
        assertEquals(0, AppDriver.dialogId(home));
        tapDrawer(home, "Test Levels");
        waitForText(home, "Take a Test");
        click(home.findViewById(R.id.container_body), "Basic Words");
        AppDriver.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("HomeFragment_ModeTest") instanceof LevelFragment, 10000);
        home.onBackPressed();
        waitForText(home, "Take a Test");
        home.onBackPressed();
        waitForText(home, "Learn This Section");
        home.onBackPressed();
        assertEquals(101, AppDriver.dialogId(home));
        answer(home, "No");
        assertFalse(home.isFinishing());
    }

    /**
     * Starts the app after this many earlier launches, as a new process (TestMyApplication resets
     * what a new process would not have; nor would it have a billing answer), or with -1 only opens
     * its screen again in the same process. Returns the id of the prompt 1.5 s later, or 0.
     */
    private int launch(int earlierLaunches) {
        if (app != null) app.pause().stop().destroy();
        MyApplication application = (MyApplication) AppDriver.context();
        if (earlierLaunches >= 0) {
            Utility.getPrefs(application).edit().putInt("launches", earlierLaunches).commit();
            application.appName = null;
            application.onCreate();
        }
        app = AppDriver.startHome();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return AppDriver.dialogId(app.get());
    }

    @Test
    public void promptsComeByTheLaunchCount() throws Exception {
        RemoteConfigPushTest.publish("donation=true");
        assertEquals(102, launch(1)); // rating on launch 2
        answer(app.get(), "No");
        assertEquals(129, launch(-1)); // the screen again, once billing has named the product
        answer(app.get(), "No");
        assertEquals(110, launch(2)); // share on launch 3
        assertEquals(116, launch(4)); // donation on launch 5
        assertEquals(115, launch(5)); // login on launch 6 while signed out
    }

    @Test
    public void ratingPromptsStopAfterTwoAnswers() {
        assertEquals(102, launch(1));
        answer(app.get(), "Yes");
        assertEquals("market://details?id=com.syritix.vocabularybuilder", shadowOf(app.get()).getNextStartedActivity().getDataString());
        assertEquals(100, launch(4));
        answer(app.get(), "Already Done");
        assertEquals(0, launch(6));
    }
}
