/*
 * Robolectric tests that drive the navigation drawer the way a user would: a long press on back
 * opens it, rows are tapped with raw touch events, and frames are drawn until the slide ends.
 * tapDrawer returns the activity the tap started, unwrapping a chooser, so items that leave the
 * app are checked by their intent and the others by the text they show. The last test restarts the
 * app through RemoteConfigPushTest with set launch counts and published remote config values, and
 * checks which dialog id each launch shows. unpublish clears the published property after each
 * test.
 */
package com.syritix.vocabularybuilder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.level.LevelFragment;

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
    /**
     * The controller of the latest launch; launch passes it to RemoteConfigPushTest.open and keeps
     * the one that comes back.
     */
    private ActivityController<ActivityHome> app;

    @After
    public void unpublish() {
        // Remote config values are published through a system property, which outlives the test,
        // so it has to be cleared.
        System.clearProperty(com.google.firebase.remoteconfig.FirebaseRemoteConfig.PUBLISHED_VALUES_PROPERTY);
    }

    /** The shown text view with this text below root, or null. */
    static View find(View root, String text) {
        // Hidden views and everything below them are skipped; the whole text must match, and the
        // first match in depth-first order wins.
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
        // The condition is already true, so this runs the looper once and the click's results are
        // posted before the caller checks.
        AppDriver.waitUntil(() -> true, 0);
    }

    /** Clicks the button with this label in the app's dialog. */
    static void answer(ActivityHome home, String label) {
        // Searches only the view of the fragment under the dialog tag.
        click(home.getSupportFragmentManager().findFragmentByTag("dialog_fragment").getView(), label);
    }

    /** Draws frames for a second (the drawer slides), then tells if it is open. */
    private static boolean drawerOpen(ActivityHome home) {
        // 411 by 891 matches the test's qualifiers at the default density, so the whole window
        // fits in the bitmap.
        Bitmap screen = Bitmap.createBitmap(411, 891, Bitmap.Config.ARGB_8888);
        // Forty steps of 25 ms make up the second.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            home.getWindow().getDecorView().draw(new Canvas(screen));
        }
        return ((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(home.findViewById(R.id.fragment_navigation_drawer));
    }

    private static void longPressBack(ActivityHome home) {
        // A long press on back is how these tests open the drawer; the assertion checks that it
        // opened.
        home.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(drawerOpen(home));
    }

    /** Taps this row of the drawer; returns what it started. */
    private static Intent tapDrawer(ActivityHome home, String title) {
        longPressBack(home);
        // Climbs from the matched title to the row that is a direct child of the list, because the
        // touch is placed by the row's own position.
        View rows = home.findViewById(R.id.drawerList), row = find(rows, title);
        while (row.getParent() != rows) row = (View) row.getParent();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up 10 px inside the row's top-left corner make a tap that the list
            // handles itself, instead of calling a click listener directly.
            rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.getX() + 10, row.getY() + 10, 0));
        }
        // Every tapped row must also close the drawer.
        assertFalse(drawerOpen(home));
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Share goes through a chooser, so its wrapped intent is returned and callers check the
        // inner one; the result is null when the tap started nothing.
        return intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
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
        // The version name and code as the drawer shows them.
        assertEquals("V 2.4 - 83", ((TextView) home.findViewById(R.id.app_version)).getText().toString());
        tapDrawer(home, "Settings");
        waitForText(home, "Choose a Theme");
        assertEquals("Settings", home.getTitle().toString());
        tapDrawer(home, "Home");
        waitForText(home, "Learn This Section");
        // The shared text is the string resource followed by the short link from the remote
        // config.
        assertEquals(home.getString(R.string.share_text) + Utility.config.getShortUrl(), tapDrawer(home, "Share App").getStringExtra(Intent.EXTRA_TEXT));
        // Items that leave the app are checked by the data of the intent they start.
        String[][] outside = {{"Rate App", "market://details?id=com.syritix.vocabularybuilder"},
                {"English Idioms", "market://details?id=com.example.idioms"},
                {"Send Feedback", "mailto:feedback%40vocab.example"},
                {"Privacy Policy", "https://privacypolicies.com/privacy/view/example-policy"}};
        for (String[] item : outside) assertEquals(item[1], tapDrawer(home, item[0]).getDataString());
        tapDrawer(home, "Exit");
        // Exit asks for confirmation, and Yes finishes the activity.
        answer(home, "Yes");
        assertTrue(home.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenTheSearchThenStepsBackByScreen() {
        ActivityHome home = AppDriver.startHome().get();
        longPressBack(home);
        home.onBackPressed();
        assertFalse(drawerOpen(home));
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // The search item arrives with the toolbar menu, so the test waits until it exists.
        AppDriver.waitUntil(() -> menu.findItem(R.id.action_search) != null, 10000);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        home.onBackPressed();
        assertTrue(search.isIconified());
        tapDrawer(home, "Test Levels");
        waitForText(home, "Take a Test");
        click(home.findViewById(R.id.container_body), "Basic Words");
        // Basic Words in test mode opens a LevelFragment under this tag.
        AppDriver.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("HomeFragment_ModeTest") instanceof LevelFragment, 10000);
        home.onBackPressed();
        waitForText(home, "Take a Test");
        home.onBackPressed();
        waitForText(home, "Learn This Section");
        home.onBackPressed();
        AppDriver.waitUntil(() -> AppDriver.dialogId(home) == 101, 5000);
    }

    /** Starts the app anew after this many launches (-1: its screen again, same process); returns its prompt. */
    private int launch(int earlierLaunches) {
        // The count is written with commit, so it is stored before the app reads it at start.
        if (earlierLaunches >= 0) Utility.getPrefs(AppDriver.context()).edit().putInt("launches", earlierLaunches).commit();
        // true restarts the app, and false only reopens its screen.
        app = RemoteConfigPushTest.open(app, earlierLaunches >= 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600)); // prompts come 1.5 s after the start
        return AppDriver.dialogId(app.get());
    }

    @Test
    public void promptsComeByTheLaunchCountAndRatingStopsAfterTwoAnswers() throws Exception {
        // Published before the first launch, so every launch in this test reads donation as true.
        RemoteConfigPushTest.publish("donation=true");
        assertEquals(102, launch(1)); // rating on launch 2
        // Yes on the rating prompt opens the store listing, which is checked next through the data
        // of the started intent.
        answer(app.get(), "Yes");
        assertEquals("market://details?id=com.syritix.vocabularybuilder", shadowOf(app.get()).getNextStartedActivity().getDataString());
        assertEquals(129, launch(-1)); // pro offer, once billing has named the product
        assertEquals(110, launch(2)); // share on launch 3
        assertEquals(100, launch(3)); // rating again on launch 4
        // Already Done is the second answer to the rating prompt; after it the rating prompt
        // stops, as launch 8 shows.
        answer(app.get(), "Already Done");
        assertEquals(116, launch(4)); // donation on launch 5
        assertEquals(115, launch(5)); // login on launch 6, signed out
        assertEquals(0, launch(7)); // no more rating on launch 8
    }
}
