/*
 * Robolectric tests of the level tests. They cover a full fail, retry and pass run through
 * ActivityTest, how Utility builds and shortens answer choices, how each answer is marked, scored
 * and recorded along with the quit dialog, and how the drawer's test mode refuses levels not fully
 * learned. The tests set progress directly through DatabaseHelper, then reach views by their
 * visible text with find, tap and waitFor. choice picks a right or wrong radio button by the
 * answer held in the intent's "data" questions, and clickDialog closes dialogs found through
 * AppDriver.dialogId. A started activity is only recorded, not run, so each test rebuilds
 * ActivityTest from the intent that nextStarted returns.
 */
package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syritix.vocabularybuilder.alert.DatabaseHelper;
import com.syritix.vocabularybuilder.alert.ProgressHolder;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;
import com.syritix.vocabularybuilder.test.ActivityTest;
import com.syritix.vocabularybuilder.test.Question;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelTestTest {
    @Test
    public void failRetryThenPassOpensTheNextLevel() {
        ActivityController<ActivityHome> homeController = AppDriver.startHome();
        ActivityHome home = homeController.get();
        DatabaseHelper db = Utility.getDatabase(home);
        db.updateProgressByLevelAndType(1, 1, new String[]{"completed"}, new int[]{6}); // all words learned
        // Taps the card by its text; the section then lists its levels, with "Take Test" on level
        // 1 since all its words count as learned.
        tap(home, "Basic Words");
        waitFor(home, "Take Test");
        tap(home, "Take Test");
        // ActivityTest is started without a request for a result, so it is taken from the plain
        // started-activity queue.
        Intent intent = nextStarted(home);
        homeController.pause().stop();

        ActivityController<ActivityTest> run = Robolectric.buildActivity(ActivityTest.class, intent).setup();
        ActivityTest test = run.get();
        assertTrue(AppDriver.texts(root(test)).contains("Basic Level 1 Test"));
        for (int i = 0; i < 6; i++) {
            // All answers are right except the third, giving 5 of 6: one wrong is enough to fail.
            choice(test, i != 2).performClick();
            test.findViewById(R.id.next).performClick();
        }
        // one wrong: the fail dialog (no reward offer: the ad never loads), its yes retries
        clickDialog(test, 112, R.id.positiveButton);
        // A failed run leaves the test undone and level 2 still closed.
        assertEquals(0, progress(db, 1, 1).getTestDone());
        assertEquals(0, progress(db, 2, 1).getLevelOpen());
        assertTrue(test.isFinishing());
        // Retrying finishes this run and starts a new ActivityTest, recorded on the finishing
        // activity.
        Intent retry = nextStarted(test);
        run.pause().stop().destroy();
        // The fail still records 5 as the best score.
        assertEquals(5, progress(db, 1, 1).getMaxScore());
        // a worse retry (3 of 6) keeps the best score
        run = Robolectric.buildActivity(ActivityTest.class, retry).setup();
        for (int i = 0; i < 6; i++) {
            // Only the first three answers are right, so this run scores 3 of 6.
            choice(run.get(), i < 3).performClick();
            run.get().findViewById(R.id.next).performClick();
        }
        clickDialog(run.get(), 112, R.id.positiveButton);
        retry = nextStarted(run.get());
        run.pause().stop().destroy();
        assertEquals(5, progress(db, 1, 1).getMaxScore());
        ActivityTest again = Robolectric.buildActivity(ActivityTest.class, retry).setup().get();
        for (int i = 0; i < 6; i++) {
            choice(again, true).performClick();
            again.findViewById(R.id.next).performClick();
        }
        // All six right give the full score shown on the test screen.
        assertEquals("Score: 6", text(again, R.id.scoreTest));
        clickDialog(again, 111, R.id.positive);
        assertTrue(again.isFinishing());
        assertEquals(1, progress(db, 1, 1).getTestDone());
        assertEquals(6, progress(db, 1, 1).getMaxScore());
        // Passing opens level 2 of the same type 1; level 2 of type 2 stays closed.
        assertEquals(1, progress(db, 2, 1).getLevelOpen());
        assertEquals(0, progress(db, 2, 2).getLevelOpen());

        // No result is delivered because the test was not started for one; home only restarts and
        // resumes.
        homeController.restart().resume();
        waitFor(home, "Start Learning");
        home.findViewById(R.id.scrollUp).performClick();
        waitFor(home, "Level Mastered");
        List<String> texts = AppDriver.texts(root(home));
        // The second text after "Basic Level 2" was its lock label before the pass and must now be
        // the start label.
        assertEquals("Start Learning", texts.get(texts.indexOf("Basic Level 2") + 2));
    }

    @Test
    public void questionsTakeTheWordsAnswerAndThreeOthersShortened() {
        List<WordEntry> words = new ArrayList<>();
        String[] names = {"alpha", "beta", "gamma", "delta", "omega"};
        for (int i = 0; i < 5; i++) {
            WordEntry e = new WordEntry();
            e.setWord(names[i]);
            // Each meaning has four ';' parts, the first of which names the word, e.g. "the alpha;
            // sense 0a; sense 0b; sense 0c".
            e.setMeaning("the " + names[i] + "; sense " + i + "a; sense " + i + "b; sense " + i + "c");
            // Word 1 ("beta") gets empty synonyms, to check the fallback when synonyms are asked
            // for.
            e.setSynonyms(i == 1 ? "" : "syn" + i + "a;syn" + i + "b;syn" + i + "c;syn" + i + "d");
            words.add(e);
        }
        List<Question> questions = Utility.createQuestions(words, AppDriver.context());
        assertEquals(5, questions.size());
        for (int i = 0; i < 5; i++) {
            Question q = questions.get(i);
            assertEquals(names[i], q.getWord());
            // Expected: the part naming the word is dropped and the next two are joined with "; ",
            // keeping each part's leading space, which gives " sense 0a;  sense 0b" for alpha.
            assertEquals(" sense " + i + "a;  sense " + i + "b", q.getAnswer());
            // the answer and three other words' answers, without parts naming the asked word
            assertEquals(4, q.getChoices().size());
            assertTrue(q.getChoices().contains(q.getAnswer()));
            String own = names[i];
            // Another word's meaning does not name the asked word, so its first two parts stay,
            // e.g. "the gamma;  sense 2a". The regex and the contains check require three distinct
            // such choices.
            assertEquals(3, q.getChoices().stream().distinct()
                    .filter(c -> c.matches("the \\w+;  sense \\da") && !c.contains(own)).count());
        }
        Utility.setSynonymsDuringTest(AppDriver.context(), true);
        questions = Utility.createQuestions(words, AppDriver.context());
        // With synonyms on, gamma's answer is its first three synonyms joined with "; ".
        assertEquals("syn2a; syn2b; syn2c", questions.get(2).getAnswer());
        // Beta has no synonyms, so its answer falls back to its meaning with three parts instead
        // of two.
        assertEquals(" sense 1a;  sense 1b;  sense 1c", questions.get(1).getAnswer());

        // parts naming the word are left out, two at most; all naming it: the first two; one part stays
        assertEquals(" large;  huge", Utility.shortenOptions("big; large; big deal; huge; vast", "big", false));
        // Every part names the word, so the first two are kept as they are.
        assertEquals("big one; big two", Utility.shortenOptions("big one;big two;big three", "big", false));
        // A lone part is kept even though it contains "one".
        assertEquals("just one", Utility.shortenOptions("just one", "one", false));
    }

    @Test
    public void answersAreMarkedScoredRecordedAndBackAsksToQuit() {
        ActivityHome home = AppDriver.startHome().get();
        DatabaseHelper db = Utility.getDatabase(home);
        // With jump-auto-next on, a right answer moves to the next question by itself.
        Utility.setJumpAutoNext(home, true);
        List<Question> questions = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            Question q = new Question();
            q.setWord("w" + id);
            q.setWordId(id);
            q.setAnswer("right " + id);
            // The right choice is listed first; choice finds it by text, so the order on screen
            // does not matter.
            q.setChoices(new ArrayList<>(Arrays.asList("right " + id, "no a", "no b", "no c")));
            questions.add(q);
        }
        ActivityTest test = Robolectric.buildActivity(ActivityTest.class,
                ActivityTest.createIntent(home, 1, 1, 1, 0, questions)).setup().get();

        test.findViewById(R.id.next).performClick();
        // Next with nothing selected only shows a toast, and the first question stays on screen.
        assertEquals(test.getString(R.string.test_select_answer), ShadowToast.getTextOfLatestToast());
        assertEquals("w1", text(test, R.id.mainWordTest));

        RadioButton wrong = choice(test, false), right = choice(test, true);
        wrong.performClick();
        assertEquals(ContextCompat.getColor(test, R.color.colorRed), wrong.getCurrentTextColor());
        // A wrong pick colours itself red and the right choice green at once.
        assertEquals(ContextCompat.getColor(test, R.color.colorGreen), right.getCurrentTextColor());
        right.performClick(); // a second tap changes nothing
        assertEquals("Score: 0", text(test, R.id.scoreTest));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("w1", text(test, R.id.mainWordTest)); // a wrong answer waits for "next"
        test.findViewById(R.id.next).performClick();

        choice(test, true).performClick();
        assertEquals("Score: 1", text(test, R.id.scoreTest));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After 600 ms the right answer to w2 has moved the test on to w3 without next being
        // pressed.
        assertEquals("w3", text(test, R.id.mainWordTest)); // auto next after a right answer
        assertEquals(1, db.getWord(1).getFlags());
        // w1, answered wrong, is stored with flags 1, and w2, answered right, with flags 3.
        assertEquals(3, db.getWord(2).getFlags());

        test.onBackPressed();
        // The negative button of the quit dialog (id 101) keeps the test running.
        clickDialog(test, 101, R.id.negativeButton);
        assertFalse(test.isFinishing());
        test.onBackPressed();
        // The positive button quits and finishes the test.
        clickDialog(test, 101, R.id.positiveButton);
        assertTrue(test.isFinishing());
        assertEquals(1, progress(db, 1, 1).getMaxScore()); // best score kept on quitting
    }

    @Test
    public void drawerTestModeStartsOnlyFullyLearnedLevels() {
        ActivityHome home = AppDriver.startHome().get();
        DatabaseHelper db = Utility.getDatabase(home);
        // Only 3 of level 1's 6 words are learned.
        db.updateProgressByLevelAndType(1, 1, new String[]{"completed"}, new int[]{3});
        RecyclerView drawer = home.findViewById(R.id.drawerList);
        View row = drawer.getChildAt(1); // the second drawer item: test levels
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // A raw DOWN and UP 50 ms apart at the row's centre tap the row.
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(home, "Take a Test");
        tap(home, "Take a Test"); // the first card's footer
        waitFor(home, "Basic Level 1");
        List<String> texts = AppDriver.texts(root(home));
        assertEquals("Best score: 0 of 6", texts.get(texts.indexOf("Basic Level 1") + 1));
        // The row shows the best score first and the lock label after it, since the words are not
        // all learned.
        assertEquals("Locked", texts.get(texts.indexOf("Basic Level 1") + 2));
        tap(home, "Basic Level 1");
        // The dialog text contains the incomplete-level message formatted with level number 1.
        assertTrue(clickDialog(home, 106, R.id.positive).contains(home.getString(R.string.this_level_incomplete, 1)));

        // All six words are now learned, so the same tap must start the test.
        db.updateProgressByLevelAndType(1, 1, new String[]{"completed"}, new int[]{6});
        home.onBackPressed(); // back to the test sections
        waitFor(home, "Take a Test");
        tap(home, "Basic Words");
        waitFor(home, "Take Test");
        tap(home, "Basic Level 1");
        Intent intent = nextStarted(home);
        assertEquals(ActivityTest.class.getName(), intent.getComponent().getClassName());
        // The started test carries the six questions of level 1 in "data".
        assertEquals(6, intent.<Question>getParcelableArrayListExtra("data").size());
    }

    private static ProgressHolder progress(DatabaseHelper db, int level, int type) {
        // Reads the progress row for a level and type and returns its first entry; an empty list
        // would throw.
        return db.getProgressList(new String[]{"levels", "leveltype"}, new int[]{level, type}).get(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The right or a wrong choice of the question on screen; its answer travels in the intent. */
    private static RadioButton choice(ActivityTest test, boolean right) {
        // Looks up the question on screen by its word in the intent's "data" list, which holds
        // each answer.
        String word = text(test, R.id.mainWordTest);
        Question q = test.getIntent().<Question>getParcelableArrayListExtra("data").stream()
                .filter(x -> x.getWord().equals(word)).findFirst().get();
        for (int id : new int[]{R.id.radio1Test, R.id.radio2Test, R.id.radio3Test, R.id.radio4Test}) {
            RadioButton radio = test.findViewById(id);
            // Compares each radio button's text with the answer, ignoring case. For a wrong choice
            // it returns the first button that does not match.
            if (radio.getText().toString().equalsIgnoreCase(q.getAnswer()) == right) {
                return radio;
            }
        }
        // Reached when no radio button fits, e.g. a right choice that none of them shows.
        throw new AssertionError("no choice");
    }

    /** Waits for the dialog, clicks its button and returns the texts it showed. */
    private static List<String> clickDialog(FragmentActivity a, int id, int button) {
        AppDriver.waitUntil(() -> AppDriver.dialogId(a) == id, 5000);
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
        // Reads the dialog's texts before the click, since the click may dismiss it.
        List<String> texts = AppDriver.texts(d.getDialog().getWindow().getDecorView());
        d.getDialog().findViewById(button).performClick();
        AppDriver.waitUntil(() -> true, 0);
        return texts;
    }

    private static Intent nextStarted(Activity a) {
        // Polls up to 10 s, then takes the intent off the queue so the next call sees only later
        // starts.
        AppDriver.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        return shadowOf(a).getNextStartedActivity();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static void waitFor(Activity a, String text) {
        // Needs an exact match of a whole shown text, not a substring.
        AppDriver.waitUntil(() -> AppDriver.texts(root(a)).contains(text), 10000);
    }

    /** Taps the clickable view that holds the shown text. */
    private static void tap(Activity a, String text) {
        View v = find(root(a), text);
        // Climbs from the text view to its first clickable ancestor. An unknown text makes find
        // return null, which fails here.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppDriver.waitUntil(() -> true, 0);
    }

    private static View find(View view, String text) {
        // Hidden or gone views are skipped with their whole subtree, so text on screens not shown
        // is never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Depth-first in child order: the first match found is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
