package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syritix.vocabularybuilder.alert.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DrawerNavigationTest {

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

    /** Lets the screen draw frames for a second, so that the drawer slides. */
    private static void frames(ActivityHome home) {
        Bitmap screen = Bitmap.createBitmap(411, 891, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            home.getWindow().getDecorView().draw(new Canvas(screen));
        }
    }

    /** Opens the drawer with a long press on back and taps the row with this title. */
    private static void tapDrawer(ActivityHome home, String title) {
        home.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(home);
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        RecyclerView rows = home.findViewById(R.id.drawerList);
        View row = find(rows, title);
        while (row.getParent() != rows) row = (View) row.getParent();
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(home);
    }

    private static Intent started(ActivityHome home) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        AppDriver.waitUntil(() -> true, 0);
    }

    private static void answer(ActivityHome home, String label) {
        click(home.getSupportFragmentManager().findFragmentByTag("dialog_fragment").getView(), label);
    }

    private static void waitForFragment(ActivityHome home, String tag, Class<?> type) {
        AppDriver.waitUntil(() -> type.isInstance(home.getSupportFragmentManager().findFragmentByTag(tag)), 10000);
    }

    @Test
    public void drawerItemsLandWhereTheySay() {
        ActivityHome home = AppDriver.startHome().get();
        assertEquals(Arrays.asList("Home", "Test Levels", "Favourites", "Custom Words", "Share App", "Rate App", "Sign In",
                "Mastered Words", "English Idioms", "English Dictionary", "Settings", "Send Feedback", "Privacy Policy", "Exit"),
                AppDriver.texts(home.findViewById(R.id.drawerList)));
        assertEquals("V 2.4 - 83", ((TextView) home.findViewById(R.id.app_version)).getText().toString());
        tapDrawer(home, "Settings");
        waitForFragment(home, "SettingsFragment", com.syritix.vocabularybuilder.settings.SettingsFragment.class);
        assertFalse(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals("Settings", home.getTitle().toString());
        tapDrawer(home, "Home");
        AppDriver.waitUntil(() -> AppDriver.texts(home.findViewById(R.id.container_body)).contains("Learn This Section"), 10000);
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
        assertEquals(101, AppDriver.dialogId(home));
        answer(home, "Yes");
        assertTrue(home.isFinishing());
    }
}
