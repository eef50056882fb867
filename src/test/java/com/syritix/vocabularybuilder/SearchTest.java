package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.search.SearchResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void freshDatabase() {
        Utility.closeDatabase(); // the helper is static: drop the one of an earlier test's app
    }

    /** The toolbar's search view, once the search words are loaded and the menu has it. */
    static SearchView searchView(ActivityHome home) {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        AppDriver.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_search) != null, 10000);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        return (SearchView) item.getActionView();
    }

    /** The words the suggestion list shows. */
    static List<String> suggestions(SearchView search) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < search.getSuggestionsAdapter().getCount(); i++) {
            out.add(suggestion(search, i).getText().toString());
        }
        return out;
    }

    static android.widget.TextView suggestion(SearchView search, int position) {
        View row = search.getSuggestionsAdapter().getView(position, null, new FrameLayout(search.getContext()));
        return row.findViewById(R.id.wordTitle);
    }

    static void type(SearchView search, String text) {
        search.setIconified(false);
        search.setQuery(text, false);
    }

    static Intent opened;

    /** Starts the activity the app asked for and returns it. */
    static SearchResultActivity openedWord(ActivityHome home) {
        Intent intent = opened = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    @Test
    public void findAWordByItsFirstLettersOpenStarAndSeeItAmongFavourites() {
        ActivityHome home = AppDriver.startHome().get();
        SearchView search = searchView(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.tutSearch).getVisibility());
        MasteredWordsTest.tapDrawer(home, 2);
        AppDriver.waitUntil(() -> home.findViewById(R.id.textNoData) != null
                && home.findViewById(R.id.textNoData).getVisibility() == View.VISIBLE, 10000);

        type(search, "AB");
        assertEquals(Arrays.asList("abandon"), suggestions(search));
        suggestion(search, 0).performClick();
        assertTrue(search.isIconified());
        SearchResultActivity word = openedWord(home);
        List<String> texts = AppDriver.texts(word.getWindow().getDecorView());
        assertTrue(texts.contains("abandon"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("To leave someone or something behind for good")));

        word.findViewById(R.id.speak).performClick();
        assertEquals("abandon", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        word.findViewById(R.id.star).performClick();
        word.onBackPressed();
        assertTrue(word.isFinishing());
        System.out.println("RESULT " + shadowOf(word).getResultCode() + " starred " + Utility.getDatabase(home).getStarredWords().size());
        shadowOf(home).receiveResult(opened, shadowOf(word).getResultCode(), shadowOf(word).getResultIntent());
        try { AppDriver.waitUntil(() -> AppDriver.texts(home.getWindow().getDecorView()).contains("abandon"), 10000); }
        finally { System.out.println("TEXTS " + AppDriver.texts(home.getWindow().getDecorView())); }
    }
}
