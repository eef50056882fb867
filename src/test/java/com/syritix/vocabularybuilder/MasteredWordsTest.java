package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.syritix.vocabularybuilder.alert.DatabaseHelper;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;
import com.syritix.vocabularybuilder.test.ActivityTest;
import com.syritix.vocabularybuilder.viewpager.ActivityViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MasteredWordsTest {

    @Before
    public void freshDatabase() {
        Utility.closeDatabase(); // the helper is static: drop the one of an earlier test's app
    }

    /** Marks the first n words of a section mastered, as a passed test records them. */
    static void master(int levelType, int n) {
        DatabaseHelper db = Utility.getDatabase(AppDriver.context());
        List<WordEntry> words = db.getWordsByLevel(0, levelType);
        for (int i = 0; i < n; i++) {
            db.updateMasteredWord(3, words.get(i).getWordId());
        }
    }

    /** Taps a drawer row the way a finger does: down and up on it. */
    static void tapDrawer(ActivityHome home, int position) {
        RecyclerView list = home.findViewById(R.id.drawerList);
        list.scrollToPosition(position);
        AppDriver.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static RecyclerView cards(ActivityHome home) {
        return home.findViewById(R.id.recyclerView);
    }

    static View card(ActivityHome home, int position, int id) {
        RecyclerView list = cards(home);
        AppDriver.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static ActivityHome openMastered() {
        ActivityHome home = AppDriver.startHome().get();
        master(1, 10);
        master(3, 3);
        tapDrawer(home, 7);
        AppDriver.waitUntil(() -> AppDriver.texts(home.getWindow().getDecorView()).contains("10 of 18 words mastered"), 10000);
        return home;
    }

    @Test
    public void masteredWordsShowPerSectionOpenInTheViewerAndFeedTheReviewTest() {
        ActivityHome home = openMastered();
        List<String> texts = AppDriver.texts(home.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("0 of 18 words mastered"));
        assertTrue(texts.contains("3 of 18 words mastered"));

        card(home, 0, R.id.fragmentRelativeLayout).performClick();
        RecyclerView[] rows = new RecyclerView[1];
        AppDriver.waitUntil(() -> (rows[0] = home.findViewById(R.id.customRecyclerView)) != null
                && rows[0].getAdapter() != null && rows[0].getAdapter().getItemCount() == 10, 10000);
        rows[0].findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.customCardView).performClick();
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityViewPager.class.getName(), viewer.getComponent().getClassName());
        assertEquals(5, viewer.getIntExtra("mode", 0));

        home.onBackPressed();
        AppDriver.waitUntil(() -> AppDriver.texts(home.getWindow().getDecorView()).contains("10 of 18 words mastered"), 10000);
        card(home, 0, R.id.footer).performClick();
        Intent test = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityTest.class.getName(), test.getComponent().getClassName());
        ActivityTest activityTest = Robolectric.buildActivity(ActivityTest.class, test).setup().get();
        AppDriver.waitUntil(() -> activityTest.findViewById(R.id.parentRL).getVisibility() == View.VISIBLE, 10000);
        System.out.println("TEXTS " + AppDriver.texts(activityTest.getWindow().getDecorView()));
    }
}
