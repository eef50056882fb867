/*
 * Robolectric tests of word search from the home toolbar, run on a new app database for each test.
 * searchView waits for the toolbar's search item. typed expands the SearchView, sets text without
 * submitting and reads the suggestion adapter's rows. openedWord checks the next started intent
 * and builds SearchResultActivity from it. speak answers the speech request the Speak item starts
 * with a list of recognised words. The static field opened keeps that intent so the first test can
 * hand the word screen's result back to home.
 */
package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.search.SearchResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Set by openedWord and read when the result goes back to home; static, so it holds the last
     * value across tests.
     */
    static Intent opened;

    @Before
    public void freshDatabase() {
        Utility.closeDatabase(); // static helper: drop an earlier test's app database
    }

    static SearchView searchView(ActivityHome home) {
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        AppDriver.waitUntil(() -> menu.findItem(R.id.action_search) != null, 20000);
        return (SearchView) menu.findItem(R.id.action_search).getActionView();
    }

    static TextView row(CursorAdapter adapter, int position) {
        // With a null convertView, each call creates a new row for the position under a throwaway
        // parent and returns its word title.
        return adapter.getView(position, null, new FrameLayout(AppDriver.context())).findViewById(R.id.wordTitle);
    }

    static List<String> typed(SearchView search, String text) {
        search.setIconified(false);
        // Setting the text without submitting only updates suggestions. The count is read at once,
        // so the adapter must already hold them.
        search.setQuery(text, false);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < search.getSuggestionsAdapter().getCount(); i++) {
            out.add(row(search.getSuggestionsAdapter(), i).getText().toString());
        }
        return out;
    }

    static SearchResultActivity openedWord(ActivityHome home) {
        opened = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(SearchResultActivity.class, opened).setup().get();
    }

    @Test
    public void findAWordByItsFirstLettersOpenStarAndSeeItAmongFavourites() {
        ActivityHome home = AppDriver.startHome().get();
        SearchView search = searchView(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.tutSearch).getVisibility());
        // Drawer row 2 opens favourites, still empty. Waiting for its title first means that
        // "abandon" appearing later comes from the star.
        MasteredWordsTest.tapDrawer(home, 2); // favourites, none yet
        AppDriver.waitUntil(() -> MasteredWordsTest.texts(home).contains(home.getString(R.string.star_words_title)), 20000);

        // "AB" finds the lowercase "abandon", so case is ignored.
        assertEquals(Arrays.asList("abandon"), typed(search, "AB"));
        row(search.getSuggestionsAdapter(), 0).performClick();
        // Picking a suggestion collapses the search and starts the word screen.
        assertTrue(search.isIconified());
        SearchResultActivity word = openedWord(home);
        assertTrue(MasteredWordsTest.texts(word).contains("abandon"));
        assertTrue(MasteredWordsTest.texts(word).stream().anyMatch(t -> t.contains("To leave someone or something behind for good")));
        word.findViewById(R.id.speak).performClick();
        // The speak button hands the word to TextToSpeech.
        assertEquals("abandon", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        shadowOf(word).clickMenuItem(R.id.action_share);
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(word).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("abandon"));

        word.findViewById(R.id.star).performClick();
        word.onBackPressed();
        // The word screen's result code and intent are delivered to home for the intent it
        // started; home then lists "abandon" among favourites.
        shadowOf(home).receiveResult(opened, shadowOf(word).getResultCode(), shadowOf(word).getResultIntent());
        AppDriver.waitUntil(() -> MasteredWordsTest.texts(home).contains("abandon"), 20000);
    }

    @Test
    public void suggestionsAreTheWordsStartingWithTheTextIgnoringCase() {
        SearchView search = searchView(AppDriver.startHome().get());
        // The two words starting with "de" come in this order.
        assertEquals(Arrays.asList("deter", "deleterious"), typed(search, "De"));
        // no word starts with it (it is inside one): the previous suggestions stay
        assertEquals(Arrays.asList("deter", "deleterious"), typed(search, "ete"));
    }

    @Test
    public void submittingOpensTheWordOnlyWhenExactlyOneMatches() {
        ActivityHome home = AppDriver.startHome().get();
        SearchView search = searchView(home);
        Utility.setSearchedFavorite(home, true); // setting: add searched words to favourites
        typed(search, "de");
        // "de" matches more than one word, so submitting opens nothing and the search stays
        // expanded.
        search.setQuery("de", true);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(search.isIconified());

        // "DELE" matches only "deleterious": the search collapses, the word opens and, with the
        // setting on, it is starred.
        search.setQuery("DELE", true);
        assertTrue(search.isIconified());
        assertTrue(MasteredWordsTest.texts(openedWord(home)).contains("deleterious"));
        assertTrue(Utility.getDatabase(home).getStarredWords().stream().anyMatch(w -> w.getWord().equals("deleterious")));
    }

    /** Taps Speak and hands the recogniser's words back for the intent it started. */
    static void speak(ActivityHome home, String... words) {
        shadowOf(home).clickMenuItem(R.id.action_speak);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(home).getNextStartedActivity().getAction());
        // The recogniser is started with request code 2, and its words go back as EXTRA_RESULTS.
        assertEquals(2, started.requestCode);
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
    }

    @Test
    public void speechResultsGoIntoTheSearchOrAChoiceThatSubmits() {
        ActivityHome home = AppDriver.startHome().get();
        SearchView search = searchView(home);
        // A single result goes into the query text and opens no screen; 500 ms of looper time lets
        // posted work run.
        speak(home, "cogent");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("cogent", search.getQuery().toString());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Two results show a choice dialog listing both. Picking the second closes it and opens
        // "coherent".
        speak(home, "co gent", "coherent");
        Dialog choose = ShadowDialog.getLatestDialog();
        CursorAdapter choices = (CursorAdapter) ((ListView) choose.findViewById(R.id.listView)).getAdapter();
        assertEquals(2, choices.getCount());
        row(choices, 1).performClick();
        assertFalse(choose.isShowing());
        assertTrue(MasteredWordsTest.texts(openedWord(home)).contains("coherent"));
    }
}
