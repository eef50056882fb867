package com.syritix.vocabularybuilder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    static void tapDrawer(ActivityHome home, int position) {
        RecyclerView list = home.findViewById(R.id.drawerList);
        View row = list.getLayoutManager().findViewByPosition(position);
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    static List<String> rows(ActivityHome home) {
        List<String> out = new ArrayList<>();
        RecyclerView list = home.findViewById(R.id.customRecyclerView);
        if (list == null || !list.isShown()) return out;
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.customWord)).getText().toString());
        }
        return out;
    }

    static void swipeLeft(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * row.getWidth() * 0.09f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x - row.getWidth() * 0.9f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void submitSearch(ActivityHome home, String text) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        AppDriver.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_search) != null, 10000);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setIconified(false);
        searchView.setQuery(text, true);
    }

    /** Runs the activity that home started for a result while home waits paused, then hands its result back. */
    static <T extends Activity> T openStarted(ActivityController<ActivityHome> home, Class<T> type, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        home.pause();
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    static void returnTo(ActivityController<ActivityHome> home, Activity finished, int requestCode) {
        assertTrue(finished.isFinishing());
        shadowOf(home.get()).receiveResult(new Intent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        home.resume();
        AppDriver.waitUntil(() -> true, 0);
    }

    static View pageOf(ActivityViewPager pager, String word) {
        ViewGroup vp = pager.findViewById(R.id.viewpager);
        for (int i = 0; i < vp.getChildCount(); i++) {
            TextView w = vp.getChildAt(i).findViewById(R.id.mainWord);
            if (w != null && w.getText().toString().equals(word)) return vp.getChildAt(i);
        }
        return null;
    }

    @Test
    public void starredWordsShowAndUnstarringRemovesThem() {
        ActivityController<ActivityHome> controller = AppDriver.startHome();
        ActivityHome home = controller.get();
        for (String word : new String[]{"candid", "abandon"}) {
            submitSearch(home, word);
            SearchResultActivity result = openStarted(controller, SearchResultActivity.class, 4);
            result.findViewById(R.id.star).performClick();
            result.onBackPressed();
            returnTo(controller, result, 4);
        }
        tapDrawer(home, 2);
        AppDriver.waitUntil(() -> rows(home).size() == 2, 10000);
        assertEquals(List.of("abandon", "candid"), rows(home));

        RecyclerView list = home.findViewById(R.id.customRecyclerView);
        list.getChildAt(0).performClick();
        AppDriver.waitUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null, 5000);
        ActivityViewPager pager = openStarted(controller, ActivityViewPager.class, 1);
        AppDriver.waitUntil(() -> pageOf(pager, "abandon") != null, 10000);
        System.out.println("TEXTS " + AppDriver.texts(pager.getWindow().getDecorView()));
        pageOf(pager, "abandon").findViewById(R.id.star).performClick();
        AppDriver.waitUntil(() -> pageOf(pager, "abandon") == null, 5000);
        pager.onBackPressed();
        returnTo(controller, pager, 1);
        AppDriver.waitUntil(() -> rows(home).equals(List.of("candid")), 10000);

        swipeLeft(list, 0);
        AppDriver.waitUntil(() -> home.findViewById(R.id.textNoData).isShown(), 5000);
        System.out.println("STARRED " + com.syritix.vocabularybuilder.alert.Utility.getDatabase(home).getStarredWords());
    }
}
