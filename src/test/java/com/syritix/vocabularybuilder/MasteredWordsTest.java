package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.util.stream.Collectors;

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

    /** Section 1 has 10 mastered words, section 3 has 3, section 2 only two wrong answers (state 1). */
    static ActivityHome openMastered() {
        ActivityHome home = AppDriver.startHome().get();
        master(1, 10);
        master(3, 3);
        DatabaseHelper db = Utility.getDatabase(AppDriver.context());
        for (WordEntry w : db.getWordsByLevel(1, 2).subList(0, 2)) {
            db.updateMasteredWord(1, w.getWordId());
        }
        tapDrawer(home, 7);
        AppDriver.waitUntil(() -> texts(home).contains("10 of 18 words mastered"), 10000);
        return home;
    }

    static List<String> texts(android.app.Activity activity) {
        return AppDriver.texts(activity.getWindow().getDecorView());
    }

    static List<String> words(List<WordEntry> entries) {
        return entries.stream().map(WordEntry::getWord).collect(Collectors.toList());
    }

    /** The mastered list on screen, once it has the given number of rows. */
    static RecyclerView masteredList(ActivityHome home, int rows) {
        RecyclerView[] list = new RecyclerView[1];
        AppDriver.waitUntil(() -> (list[0] = home.findViewById(R.id.customRecyclerView)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == rows, 10000);
        return list[0];
    }

    @Test
    public void masteredWordsShowPerSectionOpenInTheViewerAndFeedTheReviewTest() {
        ActivityHome home = openMastered();
        List<String> mastered = words(Utility.getDatabase(home).getMasteredWords(1));

        card(home, 0, R.id.fragmentRelativeLayout).performClick();
        RecyclerView list = masteredList(home, 10);
        List<String> shown = texts(home);
        assertTrue(shown.toString(), shown.containsAll(mastered));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.customCardView).performClick();
        Intent viewerIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityViewPager.class.getName(), viewerIntent.getComponent().getClassName());
        ActivityViewPager viewer = Robolectric.buildActivity(ActivityViewPager.class, viewerIntent).setup().get();
        AppDriver.waitUntil(() -> texts(viewer).stream().anyMatch(mastered::contains), 10000);

        home.onBackPressed();
        AppDriver.waitUntil(() -> texts(home).contains("10 of 18 words mastered"), 10000);
        View footer = card(home, 0, R.id.footer);
        assertEquals(home.getString(R.string.take_test_for), ((TextView) footer).getText().toString());
        footer.performClick();
        Intent testIntent = shadowOf(home).getNextStartedActivity();
        ActivityTest test = Robolectric.buildActivity(ActivityTest.class, testIntent).setup().get();
        AppDriver.waitUntil(() -> test.findViewById(R.id.parentRL).getVisibility() == View.VISIBLE, 10000);
        assertEquals(10, ((ProgressBar) test.findViewById(R.id.progressBarTest)).getMax());
        assertTrue(mastered.contains(((TextView) test.findViewById(R.id.mainWordTest)).getText().toString()));
    }

    @Test
    public void eachCardOpensItsOwnSectionAndOnlyMasteredWordsCount() {
        ActivityHome home = openMastered();
        // wrong answers (state 1) do not count: section 2 has none mastered and opens nothing
        assertTrue(texts(home).contains("0 of 18 words mastered"));
        card(home, 1, R.id.fragmentRelativeLayout).performClick();
        AppDriver.waitUntil(() -> AppDriver.dialogId(home) == 120, 5000);
        assertNull(home.findViewById(R.id.customRecyclerView));

        // under ten mastered words the card offers no review test
        assertTrue(texts(home).contains("3 of 18 words mastered"));
        assertEquals(View.GONE, card(home, 2, R.id.footer).getVisibility());
        card(home, 2, R.id.fragmentRelativeLayout).performClick();
        masteredList(home, 3);
        assertTrue(texts(home).containsAll(words(Utility.getDatabase(home).getMasteredWords(3))));
    }
}
