/*
 * Shows one word's details and lets the user toggle it as a favorite, speak it aloud and share it.
 * createIntent packs a single WordEntry with a mode flag, and onCreate unpacks it, builds the
 * views and may favorite the word at once. The learn tutorial reports back through StatusListener,
 * whose onDone then shows the share hint, so the hints appear in that order. Star taps persist the
 * state and set favoriteChanged, which decides whether leaving through Up or Back returns
 * RESULT_OK. Speech is stopped on pause and the engine shut down on finishing.
 */
package com.syritix.vocabularybuilder.search;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.syritix.vocabularybuilder.MyApplication;
import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.StatusListener;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;
import com.syritix.vocabularybuilder.tutorial.TutorialFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 *
 * Activity which shows single word result
 */
public class SearchResultActivity extends AppCompatActivity implements View.OnClickListener , StatusListener {

    private WordEntry word;
    private TextToSpeech tts;
    private AdView adView;
    private Toolbar toolbar;
    boolean favoriteChanged = false;

    /**
     * create an intent for calling SearchResultActivity
     */
    public static Intent createIntent(Context context, WordEntry word, boolean updateFav) {
        Intent intent = new Intent(context, SearchResultActivity.class);

        // Utility.decryptWord runs on the entry before it is packed, so whatever it changes in the
        // entry travels in the extra.
        Utility.decryptWord(word);

        // pack the word into a single-item list
        ArrayList<WordEntry> wordList = new ArrayList<WordEntry>();
        wordList.add(word);

        // onCreate reads this list and uses only its first element; the mode flag decides whether
        // opening the word may favorite it automatically.
        intent.putParcelableArrayListExtra("SearchWord", wordList);
        intent.putExtra("mode", updateFav);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.applyTheme(this);
        setContentView(R.layout.activity_search);

        toolbar = findViewById(R.id.toolbar);

        setupActionBar();

        setTitle(R.string.app_name);

        Intent intent = getIntent();

        if (intent == null) {
            finish();
        }

        ArrayList<WordEntry> wordList = intent.getParcelableArrayListExtra("SearchWord");

        // A missing or empty list means there is nothing to show, so the activity closes before
        // touching any view that needs the word.
        if (wordList == null || wordList.size() == 0) {
            finish();
            return;
        }

        word = wordList.get(0);

        //initialize textToSpeech
        initTextToSpeech();

        RelativeLayout wordAndStarLayout = findViewById(R.id.wordLayout);
        setupWordLayout(wordAndStarLayout, word);

        LinearLayout detailsLayout = findViewById(R.id.linearLayoutViewPager);
        Utility.bindWordDetails(this, detailsLayout, word, ((MyApplication)getApplication()).nativeAds, 0);

        // Either shows the learn tutorial, whose tap later calls onMessage and onDone, or calls
        // onDone now, so the share hint never shows while the learn tutorial is up.
        showTutorialIfNeeded();

        // Defaults to true when the extra is absent.
        boolean updateFav = intent.getBooleanExtra("mode", true);

        //set searched words as favourite
        if (word.getState() == 0 && updateFav && Utility.isSearchedFavorite(this)) {
            word.setState(1);
            Utility.getDatabase(this).updateWordHeart(word);
            updateFavoriteIcon();
        }

        adView = findViewById(R.id.ad_view);

        ((MyApplication)getApplicationContext()).refreshInterstitial();

        Utility.loadBannerAd(this, adView);

    }

    private void showTutorialIfNeeded() {
        if (Utility.isFirstLearnTutInSearch(this)) {
            Utility.markLearnTutInSearchShown(this);

            findViewById(R.id.tut_container).setVisibility(View.VISIBLE);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.tut_container, TutorialFragment.newInstance(3), "TutorialFragment");
            ft.commit();
        } else {
            onDone();
        }
    }

    @Override
    public void onDone() {
        if (Utility.isFirstShareTut(this)) {
            Utility.markShareTutShown(this);

            final RelativeLayout tutShare = findViewById(R.id.tutShare);
            tutShare.setVisibility(View.VISIBLE);
            tutShare.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tutShare.setVisibility(View.GONE);
                        }
                    }
            );

        }
    }

    @Override
    public void onMessage(String msg) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The tag is the one TutorialFragment passes, which matches the tag given in
        // showTutorialIfNeeded. The container is hidden even when no fragment is found.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(msg);
        findViewById(R.id.tut_container).setVisibility(View.GONE);
        if (ft != null && fragment != null) {
            ft.remove(fragment); // now remove the tutorial fragment
            ft.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();

    }

    @Override
    protected void onPause() {

        // Speech is stopped but the engine is kept, so the speak button works again after
        // resuming.
        if (adView != null)
            adView.pause();

        super.onPause();

        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }
    }

    /**
     * setup view for word and layout
     */
    private void setupWordLayout(RelativeLayout wordLayout, WordEntry word) {
        wordLayout.setVisibility(View.VISIBLE);

        TextView wordView = wordLayout.findViewById(R.id.mainWord);
        wordView.setText(word.getWord());

        ImageView star = wordLayout.findViewById(R.id.star);
        ImageView speakButton = wordLayout.findViewById(R.id.speak);
        speakButton.setColorFilter(Utility.getAccentColor(this));
        speakButton.setImageResource(R.drawable.speak);

        updateFavoriteIcon();

        star.setOnClickListener(this);
        speakButton.setOnClickListener(this);

    }

    private void updateFavoriteIcon() {
        ImageView star = findViewById(R.id.star);
        star.setVisibility(View.VISIBLE);
        if (word.getState() == 1) {
            star.setImageResource(R.drawable.favorite);
        } else {
            star.setImageResource(R.drawable.un_favorite);
        }
    }

    @Override
    public void onClick(View view) {
        // getting id of clicked item
        int id = view.getId();

        // according to id doing different function
        switch (id) {
            // Request 200 speaks the word itself; buildSpeechText also knows 201 for the meaning
            // and 202 for the example.
            case R.id.speak:
                handleSpeakButtonPress(200);
                break;
            case R.id.star:
                // Toggles state 1 to 0 and any other value to 1, persisting it each time.
                // favoriteChanged stays true once set, so tapping the star twice restores the
                // state but still returns RESULT_OK.
                if (word.getState() == 1) {
                    word.setState(0);
                    favoriteChanged = true;
                } else {
                    word.setState(1);
                    favoriteChanged = true;
                }

                if (favoriteChanged) {
                    updateFavoriteIcon();
                    Utility.getDatabase(this).updateWordHeart(word);
                }
                break;
        }
    }

    /**
     * when an item get clicked to speak we check that word is clicked or meaning or example is clicked
     * then according to request type we call tts.speak()
     */
    public void handleSpeakButtonPress(int request) {

        // tts is null when the TextToSpeech constructor threw in initTextToSpeech.
        if (tts == null) {
            return;
        }

        try {
            // Stopping first and then using QUEUE_FLUSH makes a repeated tap restart speech rather
            // than queue a second copy.
            if (tts.isSpeaking()) {
                tts.stop();
            }
            // The four-argument speak exists only from API 21; older versions use the deprecated
            // three-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                tts.speak(buildSpeechText(request), TextToSpeech.QUEUE_FLUSH, null);
            } else {
                tts.speak(buildSpeechText(request), TextToSpeech.QUEUE_FLUSH, null, null);
            }
        } catch (Exception e) {
            Utility.reportException(e, "SearchResultActivity", "Exception during handleSpeakButtonPress in search activity word = " + word.getWord());
            Utility.logError("SearchResultActivity", e.getMessage());
        }
    }

    private String buildSpeechText(int request) {
        String speakText;
        switch (request) {
            case 201:
                speakText = "Meaning " + word.getMeaning();
                break;
            case 202:
                // Bold tags are stripped so they are not read aloud: formatted text such as 'a
                // <strong>word</strong> here' becomes 'Example a word here'.
                String normalExample = Utility.formatExamples(word.getExample(), false);
                normalExample = normalExample.replace("<strong>", "");
                normalExample = normalExample.replace("</strong>", "");
                speakText = "Example " + normalExample;
                break;
            case 200:
            // Any code other than 201 and 202 speaks the word alone.
            default:
                speakText = word.getWord();
                break;
        }

        return speakText;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void share() {
        Utility.shareWord(this, word);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_share:
                share();
                return true;
            case android.R.id.home: // back button
                finishWithResult();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * initialize textToSpeech
     */
    public void initTextToSpeech() {
        try {
            tts = new TextToSpeech(this,
                    new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            // The language and a rate of 0.8, slower than the normal 1.0, are set
                            // only when the engine started without error.
                            if (status != TextToSpeech.ERROR) {
                                tts.setLanguage(Locale.ENGLISH);
                                tts.setSpeechRate((float) 0.8);
                            }
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setupActionBar() {

        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        if (getSupportActionBar() != null) {
            // Enable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine also when the activity ends without Up or Back.
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * when user presses back we stop text to speech and finish with the result
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void finishWithResult() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        // Without a star toggle, the result stays at the default RESULT_CANCELED.
        if (favoriteChanged) {
            setResult(RESULT_OK);
        }
        ((MyApplication)getApplicationContext()).showInterstitial();

        // Called after finish, this sets the exit animation for the closing activity.
        finish();
        overridePendingTransition(R.anim.activity_in_from_left,R.anim.activity_out_to_right);
    }

}
