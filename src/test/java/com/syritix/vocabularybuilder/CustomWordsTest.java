/*
 * Robolectric tests of the custom words screen, driven through the home activity the way a user
 * would: opening it from the drawer, filling the three input fields, answering the app's dialogs
 * and swiping rows. The drawer, row and pager helpers come from FavouritesTest. The helpers here
 * find the dialog by its fragment tag and run the main looper after each step. One test checks
 * that saved and edited words outlive a restart of the home activity. Another checks that bad
 * input is refused with a dialog. The last checks that removing the fragment while its background
 * read is blocked does not crash that thread.
 */
package com.syritix.vocabularybuilder;

import static com.syritix.vocabularybuilder.FavouritesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.custom.CustomFragment;
import com.syritix.vocabularybuilder.viewpager.ActivityViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** Custom words (drawer item 3). */
@RunWith(RobolectricTestRunner.class)
public class CustomWordsTest {
    /**
     * The word, meaning and example fields, in the order save fills them.
     */
    private static final int[] FIELDS = {R.id.tilEnterWord, R.id.tilEnterMeaning, R.id.tilEnterExample};

    /**
     * Drawer item 3 is custom words; the wait covers both the title and the add button, which only
     * exists once the fragment's view does.
     */
    static ActivityHome openCustomWords(ActivityController<ActivityHome> controller) {
        ActivityHome home = controller.get();
        tapDrawer(home, 3);
        AppDriver.waitUntil(() -> "Custom Words".equals(home.getTitle().toString()) && home.findViewById(R.id.fabb) != null, 10000);
        return home;
    }

    static String input(ActivityHome home, int field) {
        return ((TextInputLayout) home.findViewById(field)).getEditText().getText().toString();
    }

    /**
     * texts needs at least three strings, matched to FIELDS by index; a wait whose condition is
     * already true just idles the main looper once, so the toast or dialog from the save is posted
     * before the caller checks.
     */
    static void save(ActivityHome home, String... texts) {
        for (int i = 0; i < 3; i++) {
            ((TextInputLayout) home.findViewById(FIELDS[i])).getEditText().setText(texts[i]);
        }
        home.findViewById(R.id.saveButton).performClick();
        AppDriver.waitUntil(() -> true, 0);
    }

    /**
     * Clicks the given button inside the shown dialog, then waits until no dialog fragment is left
     * under the tag.
     */
    static void answer(ActivityHome home, int button) {
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog_fragment")).getDialog().findViewById(button).performClick();
        AppDriver.waitUntil(() -> AppDriver.dialogId(home) == 0, 5000);
    }

    /**
     * row is a child index of the RecyclerView, so it counts only rows that are laid out.
     */
    static String meaningOfRow(ActivityHome home, int row) {
        RecyclerView list = home.findViewById(R.id.customRecyclerView);
        return ((TextView) list.getChildAt(row).findViewById(R.id.customMeaning)).getText().toString();
    }

    @Test
    public void addUpdateViewAndDeleteOwnWordsThatSurviveARestart() {
        ActivityController<ActivityHome> controller = AppDriver.startHome();
        ActivityHome home = openCustomWords(controller);
        assertTrue(home.findViewById(R.id.textNoData).isShown());
        home.findViewById(R.id.fabb).performClick();
        assertTrue(home.findViewById(R.id.inputCardView).isShown());
        save(home, "quokka", "A small wallaby", "We saw a quokka.");
        assertEquals("Word saved", ShadowToast.getTextOfLatestToast());
        assertEquals("", input(home, R.id.tilEnterWord));

        // the same word again: the duplicate dialog, whose yes replaces meaning and example
        save(home, "quokka", "A small marsupial", "The quokka smiled.");
        assertEquals(105, AppDriver.dialogId(home));
        answer(home, R.id.positiveButton);
        // Toasts counted over the whole test: one for the first save and one for the replacement.
        assertEquals(2, ShadowToast.shownToastCount());

        home.onBackPressed(); // closes the input card
        // The list shows only once the input card is closed.
        AppDriver.waitUntil(() -> rows(home).equals(List.of("quokka")), 5000);
        assertEquals("A small marsupial", meaningOfRow(home, 0));
        assertTrue(home.findViewById(R.id.tutDelete).isShown()); // the swipe tutorial, once
        home.findViewById(R.id.tutDelete).performClick();

        ((RecyclerView) home.findViewById(R.id.customRecyclerView)).getChildAt(0).performClick();
        // The row click starts the pager activity; openStarted builds that activity from the
        // intent the click started.
        ActivityController<ActivityViewPager> pager = openStarted(controller, ActivityViewPager.class, 4);
        AppDriver.waitUntil(() -> "quokka".equals(shownWord(pager.get())), 10000);
        assertEquals(View.GONE, page(pager.get()).findViewById(R.id.star).getVisibility());
        // without the star the word still shows in full, beside the speaker
        View word = page(pager.get()).findViewById(R.id.mainWord), speak = page(pager.get()).findViewById(R.id.speak);
        assertTrue(word.getWidth() > 0 && word.getRight() <= speak.getLeft());
        back(controller, pager);
        home.onBackPressed();
        AppDriver.waitUntil(() -> AppDriver.texts(home.getWindow().getDecorView()).contains("Basic Words"), 10000);
        // Destroying the first activity makes the second half read the words back from the
        // database, not from the live screen.
        controller.pause().stop().destroy();

        ActivityController<ActivityHome> again = AppDriver.startHome();
        ActivityHome second = openCustomWords(again);
        AppDriver.waitUntil(() -> rows(second).equals(List.of("quokka")), 10000);
        assertEquals("A small marsupial", meaningOfRow(second, 0));
        // The delete tutorial shows once, so after the restart it stays hidden.
        assertFalse(second.findViewById(R.id.tutDelete).isShown());
        // the kept fragment gets a new view: the list and its swipe come back with it
        FragmentManager fm = second.getSupportFragmentManager();
        Fragment custom = fm.findFragmentByTag(Utility.getFragmentTag(3));
        fm.beginTransaction().detach(custom).commitNow();
        fm.beginTransaction().attach(custom).commitNow();
        AppDriver.waitUntil(() -> rows(second).equals(List.of("quokka")), 5000);
        // A left swipe on row 0 deletes the word; then the empty text shows and the database holds
        // no custom words.
        swipeLeft(second.findViewById(R.id.customRecyclerView), 0);
        AppDriver.waitUntil(() -> second.findViewById(R.id.textNoData).isShown(), 5000);
        assertEquals(0, Utility.getDatabase(second).getCustomWords().size());
    }

    @Test
    public void refusesEmptyFieldsAndApostrophesClearsAndStepsBack() {
        ActivityController<ActivityHome> controller = AppDriver.startHome();
        ActivityHome home = openCustomWords(controller);
        home.findViewById(R.id.fabb).performClick();
        // Each row leaves a required field empty or puts an apostrophe in one of the fields; each
        // must raise dialog 104, which is dismissed with its positive button before the next row.
        String[][] refused = {{"", "meaning", ""}, {"word", "", ""}, {"it's", "meaning", ""},
                {"word", "it's", ""}, {"word", "meaning", "it's"}};
        for (String[] texts : refused) {
            save(home, texts);
            // The message joins the fields with "|", so a failure names the row that got through.
            assertEquals(String.join("|", texts), 104, AppDriver.dialogId(home));
            answer(home, R.id.positive);
        }
        assertEquals(0, Utility.getDatabase(home).getCustomWords().size());

        ((TextInputLayout) home.findViewById(R.id.tilEnterWord)).getEditText().setText("word");
        ((TextInputLayout) home.findViewById(R.id.tilEnterMeaning)).getEditText().setText("meaning");
        home.findViewById(R.id.clearButton).performClick();
        assertEquals("", input(home, R.id.tilEnterWord) + input(home, R.id.tilEnterMeaning));

        // The first back closes only the input card and brings the add button back; the second
        // back leaves the screen.
        home.onBackPressed();
        assertFalse(home.findViewById(R.id.inputCardView).isShown());
        assertTrue(home.findViewById(R.id.fabb).isShown());
        home.onBackPressed();
        AppDriver.waitUntil(() -> AppDriver.texts(home.getWindow().getDecorView()).contains("Basic Words"), 10000);
    }

    @Test
    public void leavingBeforeTheWordsAreReadDoesNotCrash() throws Exception {
        ActivityHome home = AppDriver.startHome().get();
        // a named pipe holds the fragment's background read until the fragment is gone
        File pipe = new File(home.getFilesDir(), "pipe");
        // mkfifo needs the host system; opening a FIFO for reading blocks until a writer opens it,
        // which keeps the fragment's read stuck.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        // The path given here is what the fragment reads from.
        Fragment custom = CustomFragment.newInstance(4, pipe.getPath());
        home.getSupportFragmentManager().beginTransaction().add(custom, "held").commitNow();
        // Added and removed at once, so the fragment is gone while its reader is still blocked.
        home.getSupportFragmentManager().beginTransaction().remove(custom).commitNow();
        Thread[] reader = new Thread[1];
        // Finds the blocked thread by a stack frame in CustomFragment or one of its inner classes,
        // since the name prefix matches both.
        AppDriver.waitUntil(() -> (reader[0] = Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getClassName().startsWith(CustomFragment.class.getName()))).findFirst().orElse(null)) != null, 5000);
        Throwable[] crash = new Throwable[1];
        // Records whatever the reader throws once it resumes.
        reader[0].setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        // Opening and closing the write end gives the reader end-of-file, so it resumes against
        // the removed fragment.
        new FileOutputStream(pipe).close();
        // The wait is bounded at ten seconds, so a reader that never finishes leaves crash empty
        // rather than hanging the test.
        reader[0].join(10000);
        assertNull(crash[0]);
    }
}
