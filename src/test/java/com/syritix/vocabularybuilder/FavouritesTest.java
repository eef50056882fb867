/*
 * Robolectric tests that drive the home screen's favourites list with simulated touches and
 * clicks. They check that words starred in a search result show up, that unstarring in the word
 * cards or swiping a row left removes them, and that a shuffled order carries into the cards. The
 * static helpers build gestures, read the rows on screen and hand activities started for a result
 * back and forth. openStarted pauses and stops home and builds the started activity from the
 * recorded intent; back finishes it and delivers its result to home. The two are therefore used in
 * pairs around each visit to another screen.
 */
package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;
import com.syritix.vocabularybuilder.search.SearchResultActivity;
import com.syritix.vocabularybuilder.viewpager.ActivityViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Favourites (drawer item 2). Its helpers serve CustomWordsTest too. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * Sends a DOWN at (x, y), then steps MOVE events 20 ms apart with x going linearly toward toX
     * at the same y, then an UP at toX 10 ms after the last move. For example x=900, toX=0,
     * steps=10 moves through 810, 720, … 0. With steps 0 the loop is skipped, so the gesture is a
     * tap: DOWN and UP at one point 10 ms apart.
     */
    static void touch(View target, float x, float y, float toX, int steps) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + (toX - x) * i / steps, y, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 20 + 10, MotionEvent.ACTION_UP, toX, y, 0));
        // Advances the paused main looper two seconds so that delayed callbacks and animations
        // started by the gesture run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Taps the centre of the drawer row at an adapter position. findViewByPosition gives null for
     * a row that is not laid out, so the row must be on screen.
     */
    static void tapDrawer(ActivityHome home, int position) {
        RecyclerView list = home.findViewById(R.id.drawerList);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        touch(list, x, row.getTop() + row.getHeight() / 2f, x, 0);
    }

    /** Stars the words with ids 1 to count, then opens the favourites list. */
    static void starFirstWordsAndOpenFavourites(ActivityHome home, int count) {
        // Ids run from 1 to count inclusive, so a count of 0 stars nothing; each entry gets state
        // 1 and is written back through updateWordHeart before the drawer opens the list.
        for (int id = 1; id <= count; id++) {
            WordEntry word = Utility.getDatabase(home).getWord(id);
            word.setState(1);
            Utility.getDatabase(home).updateWordHeart(word);
        }
        tapDrawer(home, 2);
    }

    /**
     * Drags from 90% of the row's width to x=0 in ten moves at the row's vertical centre; for a
     * row 1000 px wide that is 900 down to 0 in 90 px steps over 200 ms.
     */
    static void swipeLeft(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        touch(list, row.getWidth() * 0.9f, row.getTop() + row.getHeight() / 2f, 0, 10);
    }

    /** The words of the list rows on screen, or none while the list is hidden. */
    static List<String> rows(ActivityHome home) {
        List<String> out = new ArrayList<>();
        RecyclerView list = home.findViewById(R.id.customRecyclerView);
        // The null and isShown checks sit in the loop condition, so a missing or hidden list
        // yields an empty result. Only laid-out child views are read, in their on-screen order.
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.customWord)).getText().toString());
        }
        return out;
    }

    /** Runs the activity that home started for a result while home waits in the background. */
    static <T extends Activity> ActivityController<T> openStarted(ActivityController<ActivityHome> home, Class<T> type, int requestCode) {
        // Polls up to 10 s for a recorded start-for-result, because the tap may start it through
        // posted work.
        AppDriver.waitUntil(() -> shadowOf(home.get()).peekNextStartedActivityForResult() != null, 10000);
        ShadowActivity.IntentForResult started = shadowOf(home.get()).getNextStartedActivityForResult();
        // Joins class name and request code so one assertion checks both, e.g.
        // "…SearchResultActivity4" for a search.
        assertEquals(type.getName() + requestCode, started.intent.getComponent().getClassName() + started.requestCode);
        // Home is paused and stopped before the new activity is built, in the order Android runs a
        // screen change.
        home.pause().stop();
        // setup takes the new activity through create, start, resume and visible in one call.
        return Robolectric.buildActivity(type, started.intent).setup();
    }

    /** Back out of the started activity; home gets its result and resumes. */
    static void back(ActivityController<ActivityHome> home, ActivityController<? extends Activity> started) {
        Activity activity = started.get();
        activity.onBackPressed();
        // A back press that does not finish the activity would leave no result to deliver, so the
        // test stops here instead.
        assertTrue(activity.isFinishing());
        started.pause().stop().destroy();
        // Hands the finished activity's result code and data to home's result handler, keyed by
        // the intent that started it; home is restarted and resumed only afterwards.
        shadowOf(home.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        home.restart().resume();
    }

    /** The page the pager shows, or null before its words are there. */
    static View page(ActivityViewPager pager) {
        ViewPager vp = pager.findViewById(R.id.viewpager);
        for (int i = 0; vp.getAdapter() != null && i < vp.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset.
            // Without an adapter, or in the middle of a scroll when no child lines up, the method
            // returns null.
            if (vp.getChildAt(i).getLeft() == vp.getScrollX()) return vp.getChildAt(i);
        }
        return null;
    }

    static String shownWord(ActivityViewPager pager) {
        View page = page(pager);
        // Null is passed on rather than thrown, so waitUntil can keep polling until the pager has
        // its words.
        return page == null ? null : ((TextView) page.findViewById(R.id.mainWord)).getText().toString();
    }

    @Test
    public void starredElsewhereShowsHereAndUnstarringRemoves() {
        ActivityController<ActivityHome> controller = AppDriver.startHome();
        ActivityHome home = controller.get();
        tapDrawer(home, 2);
        // An empty favourites list shows textNoData; the wait proves the list starts with nothing
        // starred.
        AppDriver.waitUntil(() -> home.findViewById(R.id.textNoData) != null && home.findViewById(R.id.textNoData).isShown(), 10000);

        // Stars "coherent" before "abandon", so the later check shows that the list does not keep
        // the starring order.
        for (String word : new String[]{"coherent", "abandon"}) {
            Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
            // The toolbar menu may be filled in after the drawer tap, so the search item is
            // awaited before use.
            AppDriver.waitUntil(() -> menu.findItem(R.id.action_search) != null, 10000);
            SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
            search.setIconified(false);
            // Submitting the query is expected to start SearchResultActivity for request code 4.
            search.setQuery(word, true);
            ActivityController<SearchResultActivity> result = openStarted(controller, SearchResultActivity.class, 4);
            result.get().findViewById(R.id.star).performClick();
            back(controller, result);
        }
        AppDriver.waitUntil(() -> rows(home).equals(List.of("abandon", "coherent")), 10000);

        RecyclerView list = home.findViewById(R.id.customRecyclerView);
        // each word is labelled with its own section
        assertEquals("Intermediate", ((TextView) list.getChildAt(1).findViewById(R.id.levelTypeText)).getText().toString());
        // Opening the first row starts the word cards for request code 1, with "abandon" shown
        // first.
        list.getChildAt(0).performClick();
        ActivityController<ActivityViewPager> pager = openStarted(controller, ActivityViewPager.class, 1);
        AppDriver.waitUntil(() -> "abandon".equals(shownWord(pager.get())), 10000);
        page(pager.get()).findViewById(R.id.star).performClick();
        // Unstarring on a card moves the pager straight to the next starred word instead of
        // leaving the unstarred card.
        assertEquals("coherent", shownWord(pager.get()));
        back(controller, pager);
        AppDriver.waitUntil(() -> rows(home).equals(List.of("coherent")), 10000);

        // The last remaining row is swiped away; both the empty text and an empty starred list in
        // the database confirm the removal.
        swipeLeft(list, 0);
        AppDriver.waitUntil(() -> home.findViewById(R.id.textNoData).isShown(), 5000);
        assertEquals(0, Utility.getDatabase(home).getStarredWords().size());
    }

    @Test
    public void cardsLoadAfterAPauseAndUnstarAfterARotation() {
        ActivityController<ActivityHome> controller = AppDriver.startHome();
        ActivityHome home = controller.get();
        // Ids 1 to 3 show up as abandon, brief and candid.
        starFirstWordsAndOpenFavourites(home, 3);
        AppDriver.waitUntil(() -> rows(home).equals(List.of("abandon", "brief", "candid")), 10000);
        ((RecyclerView) home.findViewById(R.id.customRecyclerView)).getChildAt(0).performClick();
        AppDriver.waitUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null, 10000);
        controller.pause().stop();
        // Built with only create and start, not setup, so the cards activity exists but is not
        // resumed while its list loads.
        ActivityController<ActivityViewPager> pager = Robolectric.buildActivity(ActivityViewPager.class,
                shadowOf(home).getNextStartedActivityForResult().intent).create().start();
        // not resumed (screen off) while the list is read: the cards come when it resumes
        long end = System.currentTimeMillis() + 2000;
        // Two seconds of wall time pass with the looper running while the activity is still not
        // resumed.
        AppDriver.waitUntil(() -> System.currentTimeMillis() >= end, 5000);
        // Finishing the lifecycle by hand stands in for the screen turning back on; the first word
        // must appear only after this.
        pager.postCreate(null).resume().visible();
        AppDriver.waitUntil(() -> "abandon".equals(shownWord(pager.get())), 10000);
        // rotated: the list is read again, and unstarring takes the word off the cards shown
        pager.recreate();
        AppDriver.waitUntil(() -> "abandon".equals(shownWord(pager.get())), 10000);
        page(pager.get()).findViewById(R.id.star).performClick();
        assertEquals("brief", shownWord(pager.get()));
        // After unstarring one of three words, the adapter holds two pages.
        assertEquals(2, ((ViewPager) pager.get().findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void shuffledListOpensInItsOrder() {
        ActivityController<ActivityHome> controller = AppDriver.startHome();
        ActivityHome home = controller.get();
        starFirstWordsAndOpenFavourites(home, 4);
        List<String> sorted = List.of("abandon", "brief", "candid", "diligent");
        AppDriver.waitUntil(() -> rows(home).equals(sorted), 10000);
        // Shuffles at most 20 times, stopping as soon as the second row differs from the sorted
        // order. The bound keeps the test from looping forever when a shuffle keeps the same word
        // second.
        for (int i = 0; i < 20 && rows(home).get(1).equals(sorted.get(1)); i++) {
            home.findViewById(R.id.fab_random).performClick();
            AppDriver.waitUntil(() -> true, 0);
        }
        String second = rows(home).get(1);
        assertNotEquals(sorted.get(1), second);

        ((RecyclerView) home.findViewById(R.id.customRecyclerView)).getChildAt(1).performClick();
        ActivityController<ActivityViewPager> pager = openStarted(controller, ActivityViewPager.class, 1);
        // The cards open on the word that row showed, so the shuffled order rather than the sorted
        // one is passed to the pager.
        AppDriver.waitUntil(() -> second.equals(shownWord(pager.get())), 10000);
    }
}
