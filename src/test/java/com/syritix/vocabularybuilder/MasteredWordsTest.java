/*
 * Robolectric tests of the home screen's mastered-words section, run against the app database.
 * openMastered marks words per section straight in the database, opens the section through drawer
 * row 7 and waits for the first card's summary. The tests then click section cards, read the list
 * rows, follow a row into ActivityViewPager and a card footer into ActivityTest, comparing what is
 * shown with getMasteredWords. tapDrawer, row and card reach views by adapter position, so each
 * row must be laid out first. The @Before step matters because every count asserted assumes that
 * only openMastered's marks exist.
 */
package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MasteredWordsTest {

    @Before
    public void freshDatabase() {
        Utility.closeDatabase(); // static helper: drop an earlier test's app database
    }

    /** Taps a drawer row the way a finger does: down and up on it. */
    static void tapDrawer(ActivityHome home, int position) {
        RecyclerView list = home.findViewById(R.id.drawerList);
        View row = row(list, position);
        // Both events use t as their down time, and the up comes 50 ms later at the same point, so
        // the list sees a tap rather than a drag. The 5 px offset puts the point inside the row,
        // not on its edge.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 5, row.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, row.getLeft() + 5, row.getTop() + 5, 0));
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list scrolls to it first and the wait polls for up to 10 s before the holder is used.
        list.scrollToPosition(position);
        AppDriver.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 10000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View card(ActivityHome home, int position, int id) {
        // Looks up the view with the given id inside the home list's row at that position.
        return row(home.findViewById(R.id.recyclerView), position).findViewById(id);
    }

    /** Section 1 has 10 mastered words, section 3 has 3, section 2 two wrong answers (state 1). */
    static ActivityHome openMastered() {
        ActivityHome home = AppDriver.startHome().get();
        DatabaseHelper db = Utility.getDatabase(home);
        // Each triple is {level, count, state}: the first count words of getWordsByLevel(0, level)
        // get updateMasteredWord(state, id). Level 1 gets 10 words in state 3, level 2 gets 2 in
        // state 1 and level 3 gets 3 in state 3. subList throws if a level has fewer words than
        // its count.
        int[][] marks = {{1, 10, 3}, {2, 2, 1}, {3, 3, 3}};
        for (int[] m : marks) {
            for (WordEntry w : db.getWordsByLevel(0, m[0]).subList(0, m[1])) {
                db.updateMasteredWord(m[2], w.getWordId());
            }
        }
        tapDrawer(home, 7);
        // The first card's text must show section 1's ten marks before any test goes on.
        AppDriver.waitUntil(() -> texts(home).contains("10 of 18 words mastered"), 20000);
        return home;
    }

    static List<String> texts(Activity activity) {
        return AppDriver.texts(activity.getWindow().getDecorView());
    }

    static List<String> mastered(int levelType) {
        // Gives the mastered words of one level type as plain strings, in the order the database
        // returns them, for comparison with screen text.
        return Utility.getDatabase(AppDriver.context()).getMasteredWords(levelType).stream().map(WordEntry::getWord).collect(Collectors.toList());
    }

    /** The words of the mastered list on screen, once it has that many rows. */
    static List<String> rows(ActivityHome home, int count) {
        // The list view may not exist yet, so the wait checks for it before asking its adapter for
        // the item count. Only attached children are read, so rows outside the visible area would
        // be left out of the result.
        AppDriver.waitUntil(() -> home.findViewById(R.id.customRecyclerView) != null
                && ((RecyclerView) home.findViewById(R.id.customRecyclerView)).getAdapter().getItemCount() == count, 20000);
        List<String> out = new ArrayList<>();
        RecyclerView list = home.findViewById(R.id.customRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.customWord)).getText().toString());
        }
        return out;
    }

    @Test
    public void masteredWordsShowPerSectionOpenInTheViewerAndFeedTheReviewTest() {
        ActivityHome home = openMastered();
        // Read once, before any click, so each later check compares the screen with section 1's
        // stored words.
        List<String> mastered = mastered(1);
        card(home, 0, R.id.fragmentRelativeLayout).performClick();
        // containsAll checks membership only; the order of the rows is not tested here.
        assertTrue(mastered.containsAll(rows(home, 10)));
        row(home.findViewById(R.id.customRecyclerView), 0).findViewById(R.id.customCardView).performClick();
        // The shadow only records the started intent, so the viewer is built from that same intent
        // to check what it shows.
        Intent viewerIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityViewPager.class.getName(), viewerIntent.getComponent().getClassName());
        ActivityViewPager viewer = Robolectric.buildActivity(ActivityViewPager.class, viewerIntent).setup().get();
        AppDriver.waitUntil(() -> texts(viewer).stream().anyMatch(mastered::contains), 20000);

        // Back leaves the list and returns to the cards, whose summary text must appear again
        // before the footer is found.
        home.onBackPressed();
        AppDriver.waitUntil(() -> texts(home).contains("10 of 18 words mastered"), 20000);
        card(home, 0, R.id.footer).performClick();
        ActivityTest test = Robolectric.buildActivity(ActivityTest.class, shadowOf(home).getNextStartedActivity()).setup().get();
        AppDriver.waitUntil(() -> test.findViewById(R.id.parentRL).getVisibility() == View.VISIBLE, 20000);
        // The progress bar's maximum of 10 matches the ten words marked in section 1.
        assertEquals(10, ((ProgressBar) test.findViewById(R.id.progressBarTest)).getMax());
        assertTrue(mastered.contains(((TextView) test.findViewById(R.id.mainWordTest)).getText().toString()));
    }

    @Test
    public void theReviewTestLeftWhileLoadingIsSetUpOnReturn() {
        ActivityHome home = openMastered();
        card(home, 0, R.id.footer).performClick();
        // create().start() without resume leaves the activity started but not resumed, as when the
        // screen is off.
        ActivityController<ActivityTest> test = Robolectric.buildActivity(ActivityTest.class, shadowOf(home).getNextStartedActivity()).create().start();
        // not resumed (screen off) while the questions load: they are set up when it resumes
        long end = System.currentTimeMillis() + 2000;
        // Lets 2 s of wall-clock time pass, within the 5 s limit, while the questions load without
        // a resume.
        AppDriver.waitUntil(() -> System.currentTimeMillis() >= end, 5000);
        // Finishing the lifecycle must still bring up the question layout and the full progress
        // range.
        test.postCreate(null).resume().visible();
        AppDriver.waitUntil(() -> test.get().findViewById(R.id.parentRL).getVisibility() == View.VISIBLE, 20000);
        assertEquals(10, ((ProgressBar) test.get().findViewById(R.id.progressBarTest)).getMax());
    }

    @Test
    public void eachCardOpensItsOwnSectionAndOnlyMasteredWordsCount() {
        ActivityHome home = openMastered();
        // wrong answers (state 1) do not count: section 2 has none mastered and opens nothing
        assertTrue(texts(home).contains("0 of 18 words mastered"));
        card(home, 1, R.id.fragmentRelativeLayout).performClick();
        // With nothing mastered, the click shows the dialog with id 120 and no list view is
        // created.
        AppDriver.waitUntil(() -> AppDriver.dialogId(home) == 120, 10000);
        assertNull(home.findViewById(R.id.customRecyclerView));

        // under ten mastered words the card offers no review test
        assertTrue(texts(home).contains("3 of 18 words mastered"));
        // Section 3 has only three mastered words, so its footer is GONE.
        assertEquals(View.GONE, card(home, 2, R.id.footer).getVisibility());
        card(home, 2, R.id.fragmentRelativeLayout).performClick();
        // assertEquals also checks the order: the rows appear in the order getMasteredWords
        // returns.
        assertEquals(mastered(3), rows(home, 3));
        // its words open on cards titled with their own section
        row(home.findViewById(R.id.customRecyclerView), 0).findViewById(R.id.customCardView).performClick();
        ActivityViewPager viewer = Robolectric.buildActivity(ActivityViewPager.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The viewer must show section 3's title, not section 1's.
        assertTrue(texts(viewer).contains("Advanced Words"));
    }
}
