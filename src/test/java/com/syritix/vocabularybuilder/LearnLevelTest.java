/*
 * Robolectric tests that follow the learning path from home's first section card to its level list
 * and then to the word cards of level 1. They check card contents, starring, speech and sharing,
 * saved progress and the resume point, the closing take-test card, and the locked and incomplete
 * dialogs. Each test starts with openBasicLevels, which sets homeController and home for the other
 * helpers. openLevel pauses and stops home and builds the cards from the recorded intent, and
 * leave finishes them and returns their result to home, so the two bracket every visit. Progress
 * is read straight from the database through completed.
 */
package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;
import com.syritix.vocabularybuilder.level.LevelFragment;
import com.syritix.vocabularybuilder.viewpager.ActivityViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;

/** Home card → level list → word cards. */
@RunWith(RobolectricTestRunner.class)
public class LearnLevelTest {
    /**
     * Set by openBasicLevels; the other helpers read it and cannot run before that call.
     */
    private ActivityController<ActivityHome> homeController;
    private ActivityHome home;

    /**
     * Every text in the home window, read fresh on each call so it can be polled.
     */
    private List<String> screen() {
        return AppDriver.texts(home.getWindow().getDecorView());
    }

    /** Home (mode 0 from the start, 3 from the drawer's test item) → the first section's levels. */
    private void openBasicLevels(boolean testMode) {
        homeController = AppDriver.startHome();
        home = homeController.get();
        if (testMode) {
            // Drawer item 1 puts home into test mode, after which the cards show texts starting
            // with "Take".
            home.onDrawerItemClick(null, 1);
            AppDriver.waitUntil(() -> screen().stream().anyMatch(t -> t.startsWith("Take")), 20000);
        }
        RecyclerView cards = home.findViewById(R.id.recyclerView);
        // the card's footer label: LEARN THIS SECTION, or TAKE A TEST in test mode
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.footer).performClick();
        // Waits for both the second level's name and a bound first row, since a tap needs the
        // row's view.
        AppDriver.waitUntil(() -> screen().contains("Basic Level 2") && levelRow(0) != null, 20000);
    }

    private View levelRow(int position) {
        // Looks through the support fragments for a LevelFragment that has a view. It returns the
        // item view at that adapter position from the first such fragment, or null when the row is
        // not bound yet.
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof LevelFragment && f.getView() != null) {
                RecyclerView list = f.getView().findViewById(R.id.recyclerView);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }

    /** Taps a level row; the home activity then starts the word cards for result 101, as Android would. */
    private ActivityController<ActivityViewPager> openLevel(int position) {
        ShadowActivity shadowHome = shadowOf(home);
        // activities started before (the share chooser) are dropped, so only the tap's start is seen
        while (shadowHome.getNextStartedActivityForResult() != null) {
        }
        // The row's fragmentRelativeLayout takes the tap that opens a level; the footer is tapped
        // instead in test mode.
        levelRow(position).findViewById(R.id.fragmentRelativeLayout).performClick();
        AppDriver.waitUntil(() -> shadowHome.peekNextStartedActivityForResult() != null, 20000);
        ShadowActivity.IntentForResult started = shadowHome.getNextStartedActivityForResult();
        // The intent's text is the failure message, so a wrong start shows what was started.
        assertEquals(started.intent.toString(), 101, started.requestCode);
        homeController.pause().stop();
        // The cards activity is built from the recorded intent, so it receives the same "data"
        // words the home activity sent.
        return Robolectric.buildActivity(ActivityViewPager.class, started.intent).setup();
    }

    /** Back (or the tap given) out of the word cards into the resumed level list, handing the result to the home activity. */
    private void leave(ActivityController<ActivityViewPager> pager, Runnable exit) {
        exit.run();
        // Only a finishing activity has a result to return, so the test stops here if the exit did
        // not finish it.
        assertTrue(pager.get().isFinishing());
        pager.pause().stop().destroy();
        // Home is restarted, then given the result, then resumed, so its result handler runs
        // before onResume as it does on a device.
        homeController.restart();
        ShadowActivity finished = shadowOf(pager.get());
        shadowOf(home).receiveResult(pager.getIntent(), finished.getResultCode(), finished.getResultIntent());
        homeController.resume();
    }

    /** Runs the main looper for a while, for checking that something does not happen. */
    private static void idle(long millis) {
        // Waits on wall time with a timeout 5 s longer than the wait. For idle(300) the end is now
        // plus 300 ms and the timeout is 5300 ms, so the wait ends on its condition.
        long end = System.currentTimeMillis() + millis;
        AppDriver.waitUntil(() -> System.currentTimeMillis() >= end, millis + 5000);
    }

    private static int completed(int level) {
        // Reads the progress row for this level with leveltype 1 and returns its completed count,
        // the number of words counted as learned.
        return Utility.getDatabase(AppDriver.context())
                .getProgressList(new String[]{"levels", "leveltype"}, new int[]{level, 1}).get(0).getCompleted();
    }

    private static List<String> card(ViewPager pager) {
        return AppDriver.texts(currentPage(pager));
    }

    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView word = pager.getChildAt(i).findViewById(R.id.mainWord);
            // Pager children are not kept in page order, so the card is found by matching its
            // mainWord to the word at the current item in the activity's "data" extra.
            if (word != null && word.getText().toString().equals(wordAt(pager, pager.getCurrentItem()))) {
                return pager.getChildAt(i);
            }
        }
        // Throws when no laid-out child shows the current word, for instance before the pager has
        // built its pages.
        throw new AssertionError("no card on screen for page " + pager.getCurrentItem());
    }

    private static String wordAt(ViewPager pager, int index) {
        // The words come from the "data" list in the intent that started the activity, which is
        // the order the pages follow.
        List<WordEntry> words = ((Activity) pager.getContext()).getIntent().getParcelableArrayListExtra("data");
        return words.get(index).getWord();
    }

    @Test
    public void learnsALevelFromTheHomeCardAndContinuesWhereItStopped() {
        openBasicLevels(false);
        List<String> levels = screen();
        // A fresh install shows level 1 unstarted at 0 of 6 words and level 2 locked.
        assertTrue(levels.toString(), levels.containsAll(List.of("Learn Basic Words", "Basic Level 1",
                "0 of 6 words learned", "Start Learning", "Basic Level 2", "Locked")));

        ActivityController<ActivityViewPager> pagerController = openLevel(0);
        ActivityViewPager cards = pagerController.get();
        ViewPager pager = cards.findViewById(R.id.viewpager);
        AppDriver.waitUntil(() -> pager.getChildCount() > 0, 5000);
        // first time: the learn tutorial, then (tapped away) the share tutorial
        assertEquals(View.VISIBLE, cards.findViewById(R.id.tut_container).getVisibility());
        // Tapping the tutorial hides the learn tutorial, and the share tutorial takes its place.
        cards.findViewById(R.id.tutLayout).performClick();
        AppDriver.waitUntil(() -> cards.findViewById(R.id.tut_container).getVisibility() == View.GONE, 5000);
        assertEquals(View.VISIBLE, cards.findViewById(R.id.tutShare).getVisibility());

        List<String> first = card(pager);
        assertEquals("abandon", first.get(0));
        assertTrue(first.toString(), first.contains("Noun") && first.contains("First use: 14th century"));
        // the encrypted fields are shown decrypted and numbered, never as their stored Base64
        assertTrue(first.toString(), first.stream().anyMatch(t -> t.startsWith("Meaning: 1. ") && t.contains("\n2. ")));
        assertTrue(first.stream().anyMatch(t -> t.startsWith("Example: 1. ")));
        assertTrue(first.stream().anyMatch(t -> t.startsWith("Synonyms: ")) && first.stream().anyMatch(t -> t.startsWith("Antonyms: ")));

        currentPage(pager).findViewById(R.id.star).performClick();
        // Starring on the card writes to the database at once: abandon is the first starred word.
        assertEquals("abandon", Utility.getDatabase(cards).getStarredWords().get(0).getWord());
        currentPage(pager).findViewById(R.id.speak).performClick();
        // The speak button hands the card's word to text-to-speech; the shadow records the last
        // text spoken.
        assertEquals("abandon", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        shadowOf(cards).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(cards).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share menu starts a chooser wrapping a send intent whose text names the shown word.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Word='abandon'"));

        // the first swipe saves at once; the next one within two seconds waits for leaving
        pager.setCurrentItem(1);
        // Moving to card index 1 stores 2 words completed.
        AppDriver.waitUntil(() -> completed(1) == 2, 5000);
        pager.setCurrentItem(2);
        idle(300);
        // The second swipe, 300 ms later, leaves the stored count at 2.
        assertEquals(2, completed(1));
        leave(pagerController, cards::onBackPressed);
        // Leaving with back stores the pending count, 3 for the third card reached.
        AppDriver.waitUntil(() -> completed(1) == 3, 5000);
        AppDriver.waitUntil(() -> screen().contains("3 of 6 words learned"), 10000);
        // The level row then reads 3 of 6 and offers to continue instead of start.
        assertTrue(screen().contains("Continue Learning"));
        // the star asked for no purchase: no billing flow, no "Purchase Cancelled" dialog
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(127, AppDriver.dialogId(home));

        // reopened: continues at the third card, no tutorial again
        ActivityViewPager again = openLevel(0).get();
        ViewPager pager2 = again.findViewById(R.id.viewpager);
        AppDriver.waitUntil(() -> pager2.getChildCount() > 0, 5000);
        // Index 2 is the third card, matching the 3 words stored as completed.
        assertEquals(2, pager2.getCurrentItem());
        assertEquals("candid", card(pager2).get(0));
        assertEquals(View.GONE, again.findViewById(R.id.tut_container).getVisibility());
        // Both tutorials stay hidden on a second visit.
        assertEquals(View.GONE, again.findViewById(R.id.tutShare).getVisibility());
    }

    @Test
    public void cardsKeepTheirWordOverAPauseAndEndWithTheTakeTestCard() {
        openBasicLevels(false);
        ActivityController<ActivityViewPager> pagerController = openLevel(0);
        ViewPager pager = pagerController.get().findViewById(R.id.viewpager);
        // Seven pages: the six words of level 1 plus the take-test card at the end.
        assertEquals(7, pager.getAdapter().getCount());
        // a pause (the share chooser, another app) must not move the card the buttons act on
        pagerController.pause().resume();
        currentPage(pager).findViewById(R.id.speak).performClick();
        // The speak button still acts on the first card after the pause and resume.
        assertEquals("abandon", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        for (int i = 1; i <= 6; i++) {
            // Steps through every page up to index 6, the last, which is the take-test card.
            pager.setCurrentItem(i);
        }
        AppDriver.waitUntil(() -> AppDriver.texts(pager).stream().anyMatch(t -> t.startsWith("You have gone through every word")), 5000);
        Button purchase = pager.findViewById(R.id.takeTestNo);
        // The take-test card's takeTestNo button carries the purchase label, and leaving through
        // it finishes the cards.
        assertEquals("I Will Purchase", purchase.getText().toString());
        leave(pagerController, purchase::performClick);
        AppDriver.waitUntil(() -> screen().contains("6 of 6 words learned"), 10000);
        // Reaching the last card counts all 6 words learned, and the level row offers its test.
        assertTrue(screen().toString(), screen().contains("Take Test"));
        // the billing stand-in answers cancelled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Dialog id 127 is the one the first test checks must not appear after a star.
        assertEquals(127, AppDriver.dialogId(home));
    }

    @Test
    public void aLockedLevelShowsTheLockedDialogAndOpensNothing() {
        openBasicLevels(false);
        // Row 1 is level 2, which is still locked on a fresh install.
        levelRow(1).findViewById(R.id.fragmentRelativeLayout).performClick();
        AppDriver.waitUntil(() -> AppDriver.dialogId(home) == 106, 5000);
        assertTrue(AppDriver.texts(home.getSupportFragmentManager().findFragmentByTag("dialog_fragment").getView())
                .contains("Level 2 is locked. Pass the test of the level before it to open it."));
        // Nothing is started, for a result or otherwise; only the dialog appears.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void inTestModeAnOpenLevelNotYetLearnedShowsTheIncompleteDialog() {
        openBasicLevels(true);
        assertTrue(screen().toString(), screen().contains("Locked"));
        // In test mode the footer of level 1 is tapped; the level is open, but its words are not
        // all learned.
        levelRow(0).findViewById(R.id.footer).performClick();
        AppDriver.waitUntil(() -> AppDriver.dialogId(home) == 106, 5000);
        assertTrue(AppDriver.texts(home.getSupportFragmentManager().findFragmentByTag("dialog_fragment").getView())
                .contains("Learn all the words of level 1 before you take its test."));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
