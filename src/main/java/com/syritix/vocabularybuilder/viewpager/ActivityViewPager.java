/*
 * Shows a level's or list's words as swipeable cards, with text-to-speech, favouriting, sharing
 * and an entry point into a test. onCreate reads the launch extras and takes one of three paths.
 * It uses the word list passed in directly, or it reads a stored file on a worker thread, and if
 * that file yields nothing it falls back to a database loader; every path ends in setupPager.
 * currentPosition is shared by the paging callback, speech, favourites and sharing, while
 * furthestPosition and lastCompleted drive the throttled progress writes to the database. Every
 * exit path shuts down speech, may set RESULT_OK and finishes the activity.
 */
package com.syritix.vocabularybuilder.viewpager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syritix.vocabularybuilder.MyApplication;
import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.DatabaseHelper;
import com.syritix.vocabularybuilder.alert.StatusListener;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;
import com.syritix.vocabularybuilder.level.LevelLoader;
import com.syritix.vocabularybuilder.test.ActivityTest;
import com.syritix.vocabularybuilder.test.Question;
import com.syritix.vocabularybuilder.tutorial.TutorialFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The activity is its own pager callback host, status listener, page-change listener and
 * LevelLoader callback receiver; every loader result comes back through onLoadFinished and is told
 * apart by loader id.
 */
public class ActivityViewPager extends AppCompatActivity implements ViewPagerCallback, StatusListener
        , LoaderManager.LoaderCallbacks<LevelLoader.Result>, ViewPager.OnPageChangeListener {

    private static final String TAG = "ActivityViewPager";
    /**
     * Accent colour read once in onCreate and handed to cards through getHighlightColor.
     */
    private int colorTheme;

    private AdView adView;

    /**
     * Backs the adapter and may be null until loading finishes; in mode 1, unfavouriting removes
     * entries from this same list.
     */
    private List<WordEntry> words;
    /**
     * Zero-based index of the page on screen; it is restored from saved state and rewritten on
     * every page change.
     */
    private int currentPosition;
    private ViewPager viewPager;
    private WordPagerAdapter adapter;
    private boolean testStarted;

    //To manage behaviour of app based on how this activity is launched
    // 0 level words, 1 favourite words, 4 custom words, 5 mastered words
    private int mode;

    /**
     * Stays -1 when the launch intent has no "id", and -1 turns off every progress write.
     */
    private int progressId;
    // Toggled on each speaker click for the word
    // So that we can change speak rate automatically
    private boolean slowSpeech;

    private TextToSpeech tts;
    /**
     * True only between onResume and onPause or onSaveInstanceState; word-load results that arrive
     * while it is false are dropped, and reloadOnResume reads the file again on the next resume.
     */
    private boolean resumed;
    private boolean reloadOnResume;
    /**
     * Set once saved state is restored, so setupPager keeps the restored page.
     */
    private boolean restored;
    /**
     * Time of the last progress write, used to space writes from page changes at least 2000 ms
     * apart.
     */
    private long lastSaveTime;
    /**
     * Not used here beyond being passed on to ActivityTest.
     */
    private int maxScore;
    /**
     * In level mode, while false, the progress bar gets one extra slot beyond the word count.
     */
    private boolean testDone;
    private FirebaseAnalytics analytics;

    private Toolbar toolbar;
    private DatabaseHelper wordDatabase;
    private ProgressDialog progressDialog;

    // Level info
    private int levelType;
    private int level;
    /**
     * Stored progress count; setupPager resumes at lastCompleted - 1, so a value of 5 reopens on
     * index 4.
     */
    private int lastCompleted;
    /**
     * One past the highest index reached. It starts at 1 so the first page counts as seen.
     */
    private int furthestPosition;
    private final boolean sharingEnabled = false;

    /**
     * Both retry counters allow two restarts of a failed loader and are reset to zero on success.
     */
    private int testRetryCount;
    private int loaderRetryCount;
    /**
     * Hold the last spoken meaning and example text, including their "Meaning " and "Example "
     * prefixes.
     */
    private String lastMeaning, lastExample;
    private TextView noDataText;
    private ProgressBar progressBar;

    /**
     * File path read on a worker thread in modes 1, 4 and 5; it is also saved in instance state so
     * the list can be reread.
     */
    private String masteredWordFile;

    public ActivityViewPager() {
        // Defaults in place before onCreate overrides them from the intent.
        levelType = level = progressId = 0;
        furthestPosition = 1;
        slowSpeech = false;
    }

    public static Intent createIntent(Context callingActivity, int levelType, int level, int mode, int id,
                                      int maxScore, int completed, boolean isDone, List<WordEntry> data, String masteredWordFile) {
        // Packs the extras under the exact keys onCreate reads. The list is copied into an
        // ArrayList for the parcelable extra and left out when null, which leaves words null in
        // the non-stored modes.
        Intent resultIntent = new Intent(callingActivity, ActivityViewPager.class);
        resultIntent.putExtra("level_type", levelType);
        resultIntent.putExtra("level", level);
        resultIntent.putExtra("mode", mode);
        resultIntent.putExtra("id", id);
        resultIntent.putExtra("maxscore", maxScore);
        resultIntent.putExtra("completed", completed);
        resultIntent.putExtra("testdone", isDone);
        resultIntent.putExtra("mastered_word_file", masteredWordFile);
        if (data != null) {
            resultIntent.putParcelableArrayListExtra("data", new ArrayList<>(data));
        }
        return resultIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.applyTheme(this);
        setContentView(R.layout.activity_viewpager);
        noDataText = findViewById(R.id.textNoData);
        progressBar = findViewById(R.id.progressBarPager);
        viewPager = findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(this);

        ViewPager.PageTransformer transformer;
        // Four transformers share five outcomes: ordinals 3 and 4 both pick the default, so it is
        // chosen two times in five.
        int ordinal = new Random().nextInt(5);
        if(ordinal == 0) {
            transformer = new ZoomPageTransformer();
        } else if(ordinal == 1) {
            transformer = new RotationPageTransformer();
        } else if(ordinal == 2) {
            transformer = new CubePageTransformer();
        } else {
            transformer = new DefaultPageTransformer();
        }
        viewPager.setPageTransformer(true, transformer);
        wordDatabase = Utility.getDatabase(this);
        toolbar = findViewById(R.id.toolbar);
        colorTheme = Utility.getAccentColor(this);
        initTextToSpeech();
        Intent startIntent = getIntent();
        if (startIntent != null) {
            levelType = startIntent.getIntExtra("level_type", 0);
            level = startIntent.getIntExtra("level", 0);
            mode = startIntent.getIntExtra("mode", 0);
            // A missing id gives -1, and saveLevelProgress then never writes.
            progressId = startIntent.getIntExtra("id", -1);
            maxScore = startIntent.getIntExtra("maxscore", 0);
            lastCompleted = startIntent.getIntExtra("completed", 0);
            testDone = startIntent.getBooleanExtra("testdone", false);
            masteredWordFile = startIntent.getStringExtra("mastered_word_file");

            // Modes 1, 4 and 5 ignore the "data" extra and read their words from masteredWordFile
            // instead.
            if (!usesStoredWordList()) {
                words = startIntent.getParcelableArrayListExtra("data");
            }
            // A non-zero stored count becomes the furthest point reached, so progress only rises
            // past it.
            if (lastCompleted != 0) {
                furthestPosition = lastCompleted;
            }
        }
        // Mastered mode indexes getHomeTitle with levelType - 1; for example, levelType 1 maps to
        // case 0 and shows home_item1.
        String title = isMasteredMode() ? getHomeTitle(levelType - 1) :  getTitleForMode();
        setToolbarTitle(title);
        // Stored-list modes load asynchronously behind a dialog; the others build the pager at
        // once from the extras.
        if (usesStoredWordList()){
            loadWordsAsync();
        } else {
            setupPager();
        }
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
        // The minimum session length is 2000 ms, and the timeout is 5 * 60 * 1000 = 300000 ms,
        // which is five minutes.
        analytics.setMinimumSessionDuration(2000);
        analytics.setSessionTimeoutDuration(5 * 60 * 1000);
        adView = findViewById(R.id.ad_view);

        ((MyApplication)getApplicationContext()).refreshInterstitial();
        Utility.loadBannerAd(this, adView);
        Utility.logScreen(analytics, this, TAG, "mode=" + mode);
    }

    private void loadWordsAsync() {
        // The dialog stays up until a handler or onLoadFinished gets words; the file read runs on
        // a plain thread so the main thread is not blocked.
        noDataText.setVisibility(View.GONE);
        showProgressDialog(R.string.progress_title_setup);
        Thread workerThread = new Thread(){
            public void run() {
                List<WordEntry> vocabs
                        = Utility.readObjectFromFile(masteredWordFile);
                // This runs on the worker thread, so onWordsLoaded must move the result to the
                // main looper before it touches views.
                onWordsLoaded(vocabs);
            }
        };
        workerThread.start();
    }

    @Override
    public void onDone() {
        // This is also the path setupPager takes when no learn tutorial is shown; the share
        // tutorial is marked as shown before it appears, so it appears at most once.
        progressBar.setVisibility(View.VISIBLE);
        if (Utility.isFirstShareTut(this)){
            Utility.markShareTutShown(this);
            final RelativeLayout tutShareView = findViewById(R.id.tutShare);
            tutShareView.setVisibility(View.VISIBLE);
            tutShareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tutShareView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets word-load results apply again after a pause, and reads the words again when a
        // result was dropped while paused.
        resumed = true;
        if (reloadOnResume) {
            reloadOnResume = false;
            loadWordsAsync();
        }
        if (adView != null)
            adView.resume();
        Utility.config.updateMaxSettings(this);
        Utility.styleProgressBar(this, progressBar);
    }

    @Override
    protected void onPause() {
        if(adView!=null)
            adView.pause();
        super.onPause();
        resumed = false;

        // Speech is stopped so it does not continue over the next screen.
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }
        // Only level mode with a real id, and only when the user is at or beyond the stored count,
        // attempts a save of furthestPosition; currentPosition stays on the card shown, which the
        // star, speaker and share act on after a resume.
        if (mode == 0 && progressId != -1
                && currentPosition >= lastCompleted) {
            if (currentPosition < words.size()) {
                Utility.logDebug(TAG, "onPause currentPosition " + currentPosition);
            }
            Utility.logDebug(TAG, "onPause currentPosition " + currentPosition + ", size "
                    + words.size());
            saveLevelProgress();
        }
    }

    private void saveLevelProgress() {
        // Writes only when furthestPosition exceeds lastCompleted. With lastCompleted 3 and
        // furthestPosition 5, it stores completed=5 and sets lastCompleted to 5, so repeated calls
        // write nothing until the user reaches a new page.
        if (mode == 0 && progressId != -1
                && furthestPosition > lastCompleted && wordDatabase != null) {
            // These fields are updated on the main thread before the worker starts, so a second
            // call right after this one sees them and writes nothing.
            lastCompleted = furthestPosition;
            lastSaveTime = System.currentTimeMillis();
            final int completed = furthestPosition;
            Thread worker = new Thread() {
                public void run() {
                    Utility.logDebug(TAG, "saveLevelProgress < RUN >");
                    wordDatabase.updateProgressByLevelAndType(level, levelType,
                            new String[]{ "completed" },
                            new int[]{ completed});
                    Utility.isNotConfigured(ActivityViewPager.this);
                }
            };
            worker.start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Clearing this makes a word load still in flight discard its result while state is being
        // saved.
        resumed = false;
        super.onSaveInstanceState(outState);
        // Stored modes keep only the file path, since the list can be reread; the other modes save
        // the whole list.
        if (usesStoredWordList()){
            outState.putString("mastered_word_file", masteredWordFile);
        } else {
            outState.putParcelableArrayList("data", new ArrayList<>(words));
        }
        outState.putInt("current_position", currentPosition);
        outState.putInt("mode", mode);
        outState.putInt("level_type", levelType);
        outState.putInt("level", level);
        outState.putInt("completed", lastCompleted);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // testDone is not saved here, so after a restore it comes from the intent reread in
        // onCreate.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState
                    .getInt("current_position");
            mode = savedInstanceState.getInt("mode");
            levelType = savedInstanceState
                    .getInt("level_type", 0);
            level = savedInstanceState.getInt("level", 0);
            lastCompleted = savedInstanceState.getInt(
                    "completed", 0);
            masteredWordFile = savedInstanceState.getString("mastered_word_file", null);
            restored = true;
        }
        // Rebuilds the pager from restored state; stored modes read the file again behind the
        // dialog.
        if (usesStoredWordList()) {
            loadWordsAsync();
        } else {
            words = savedInstanceState
                    .getParcelableArrayList("data");
            setupPager();
        }
    }

    private String getHomeTitle(int levelType) {
        String title = null;
        // Takes a 0-based index from 0 to 2; any other value, or an empty string, falls back to
        // the app name.
        switch (levelType) {
            case 0:
                title = getString(R.string.home_item1);
                break;

            case 1:
                title = getString(R.string.home_item2);
                break;

            case 2:
                title = getString(R.string.home_item3);
                break;
        }
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        }
        return title;
    }

    private String getLevelTitle(int levelType, int level) {
        String title = null;
        // Unlike getHomeTitle, levelType here is 1-based from 1 to 3. The chosen string is a
        // format pattern, so level 4 is substituted into it; unknown types get the app name
        // unformatted.
        switch (levelType) {
            case 1:
                title = getString(R.string.basic_words_level);
                break;
            case 2:
                title = getString(R.string.intermediate_words_level);
                break;
            case 3:
                title = getString(R.string.advance_words_level);
                break;
        }
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        } else {
            title = String.format(title, level);
        }
        return title;
    }

    @Override
    public MyApplication getMyApplication() {
        return (MyApplication)getApplication();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onMessage(String tag) {
        FragmentTransaction fragmentTransaction
                = getSupportFragmentManager().beginTransaction();
        Fragment tutorialFragment =
                getSupportFragmentManager().findFragmentByTag(tag);
        // The container is hidden even when no fragment with that tag exists.
        findViewById(R.id.tut_container).setVisibility(View.GONE);
        if (fragmentTransaction != null && tutorialFragment != null) {
            fragmentTransaction.remove(tutorialFragment);
            fragmentTransaction.commit();
        }
    }

    public void initTextToSpeech() {
        try {
            // When the engine initialises without error, it sets an English locale and the normal
            // 0.8 rate. If building the locale throws, it falls back to Locale.ENGLISH or other
            // English tags and reports the exception. A failure in the constructor itself is
            // reported and leaves tts as whatever it was.
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        Locale locale;
                        try {
                            locale = new Locale("en");
                        } catch (Exception e) {
                            if (Locale.ENGLISH == null ) {
                                Utility.reportException(new Exception("Custom Exception"),
                                        TAG, "Locale.ENGLISH is null");
                                try {
                                    locale = new Locale("en-US");
                                } catch (Exception e1) {
                                    locale = new Locale("en-GB");
                                }
                            } else {
                                locale = Locale.ENGLISH;
                            }
                            Utility.reportException(e, TAG, "initialTextSpeech in new locale");
                            Utility.logError(TAG, e.getMessage());
                        }
                        tts.setLanguage(locale);
                        // 0.8 matches the normal rate speakWord sets, so the first word tap sounds
                        // the same as the default.
                        tts.setSpeechRate(0.8f);
                    }
                }
            });
        } catch (Exception e) {
            Utility.reportException(e, TAG,
                    "initialTextSpeech");
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine and the progress dialog so they do not outlive the activity.
        if (adView != null)
            adView.destroy();
        hideProgressDialog();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void speakWord(int context) {
        logFirebaseEvent(getTtsEventId());
        Utility.logDebug(TAG, "currentPosition " + currentPosition + ", data size " + words.size());
        try {
            // Speaks only when the index is inside the list; any exception is reported together
            // with position, size and mode.
            if (tts != null && words != null
                    && words.size() > currentPosition) {
                speakWord(context, words.get(currentPosition));
            }
        }catch (Exception e) {
            Utility.reportException(e, TAG,
                    "Exception during handleSpeakButtonPress probably due to currentPosition " + currentPosition
                    + ", data size " + words.size()
                    + ", mode " + mode
                    + ", isMaster " + isMasteredMode());
            Utility.logError(TAG, e.getMessage());
        }
    }

    // context: 200 word, 201 meaning, 202 example
    private void speakWord(int context, WordEntry entry) {
        // Entries with an empty word are skipped even for meaning and example. For the word (200),
        // taps alternate rates: after a page change slowSpeech is false, so the first tap plays at
        // 0.8, the second at 0.1, the third at 0.8 again. Meaning and example always play at 0.8.
        if (entry != null && !TextUtils
                .isEmpty(entry.getWord())) {
            if (context == 200) {
                if (slowSpeech) {
                    tts.setSpeechRate(0.1f);
                    slowSpeech = false;
                } else {
                    tts.setSpeechRate(0.8f);
                    slowSpeech = true;
                }
            } else {
                tts.setSpeechRate(0.8f);
            }
            // Stops the current utterance so a new tap starts fresh.
            if (tts.isSpeaking()) {
                tts.stop();
            }
            speakField(context, entry);
        }
    }


    private void speakField(int context, WordEntry entry) {
        // Meaning and example are spoken with a prefix; the example has its strong tags removed so
        // the engine does not read markup. Context values other than 200, 201 and 202 speak
        // nothing.
        switch (context) {
            case 200:
                speak(entry.getWord());
                break;

            case 201:
                if (lastMeaning != null
                        && lastMeaning.equalsIgnoreCase(entry.getMeaning())) {
                    speak(lastMeaning);
                } else {
                    lastMeaning = "Meaning "
                            + Utility.formatMeanings(entry.getMeaning(), false);
                    speak(lastMeaning);
                }
                break;

            case 202:
                if (lastExample != null
                        && lastExample.equalsIgnoreCase(entry.getExample())) {
                    speak(lastExample);
                } else {
                    lastExample = "Example "
                            + Utility
                            .formatExamples(entry.getExample(), false)
                            .replace("<strong>", "")
                            .replace("</strong>", "");
                    speak(lastExample);
                }
                break;

        }
    }

    private void speak(String text) {
        // QUEUE_FLUSH drops anything already queued; versions before Lollipop use the older
        // overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } else {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }


    @Override
    public boolean canToggleFavorite() {
        // Toggles the current entry and returns whether the database update succeeded. It returns
        // false when words or the database are missing. Outside level mode, setting testStarted
        // makes a later exit return RESULT_OK so that the stored lists reload.
        boolean returnValue = false;
        if (words != null && wordDatabase != null) {
            testStarted = testStarted || mode != 0;
            WordEntry entry = words.get(currentPosition);
            returnValue = toggleFavourite(entry);
        }
        return returnValue;
    }

    private boolean toggleFavourite(WordEntry entry) {
        boolean updated = false;
        if (entry == null) {
            return updated;
        }
        // State 1 becomes 0 and any other state becomes 1.
        if (entry.getState() == 1) {
            entry.setState(0);
            if (mode == 1) {
                logFirebaseEvent(R.string.firebase_event_fav_view_unfav);
                // In the favourites view, an unfavourited word is removed from the shared list and
                // the adapter is refreshed.
                words.remove(entry);
                adapter.notifyDataSetChanged();
            } else if ( mode == 5) {
                logFirebaseEvent(R.string.firebase_event_mastered_view_unfav);
            } else {
                logFirebaseEvent(R.string.firebase_event_learn_unfav);
            }
        } else {
            if (mode == 0) {
                logFirebaseEvent(R.string.firebase_event_learn_fav);
            }
            entry.setState(1);
        }
        // Once the list is empty the activity finishes, but the database update and progress-bar
        // update below still run.
        if (words.size() == 0) {
            setTestStarted(false);
        }
        updated = wordDatabase.updateWordHeart(entry);
        // Level mode before the test keeps one extra progress slot; for example, 20 words gives a
        // maximum of 21.
        if (mode != 0 || testDone) {
            setProgressMax(words.size());
        } else {
            setProgressMax(words.size() + 1);
        }
        return updated;
    }


    @Override
    public void showAd() {
        // Starts loader 6, whose result onLoadFinished turns into test questions; the dialog
        // covers the load.
        logFirebaseEvent(R.string.firebase_event_learn_take_test_yes);
        showProgressDialog(R.string.progress_title_setup);
        getSupportLoaderManager().initLoader(6, null, this).forceLoad();
    }

    @Override
    public void startTest() {
        // Leaves without a test; setTestStarted(false) shows an interstitial.
        logFirebaseEvent(R.string.firebase_event_learn_take_test_no);
        setTestStarted(false);
    }

    @Override
    public void showPurchaseDialog() {
        // Finishes with RESULT_OK and without an interstitial.
        setTestStarted(true);
    }

    private void setupPager() {
        // The first-run learn tutorial appears only in modes 0, 1 and 5, and it takes the place of
        // onDone by hiding the progress bar.
        boolean showOverlay = mode == 0
                || mode == 1
                || mode == 5;
        if (showOverlay && Utility.isFirstLearnTut(this)) {
            Utility.markLearnTutShown(this);
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.tut_container).setVisibility(View.VISIBLE);
            FragmentTransaction fragmentTransaction
                    = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.tut_container,
                    TutorialFragment.newInstance(1), "TutorialFragment");
            fragmentTransaction.commit();
        } else {
            onDone();
        }
        // Resumes where the user stopped unless the test is already done or a page was restored;
        // lastCompleted 5 places the pager on index 4.
        if (!testDone && lastCompleted > 0 && !restored) {
            currentPosition = lastCompleted - 1;
        }
        setProgressPosition(currentPosition);
        if (words != null && words.size() > 0) {
            int size = words.size();
            setProgressMax((mode != 0 || testDone) ?
                    size :  size + 1 );
            noDataText.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            // The adapter is built again each time, so it pages the list that words now holds.
            adapter = new WordPagerAdapter(this, words, mode, testDone);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(currentPosition);
        } else {
            // A null or empty list closes the activity instead of showing an empty pager.
            setTestStarted(false);
        }
    }

    private void setProgressPosition(int position) {
        // Extra +1 to make it look non-zero
        progressBar.setProgress(position + 1);
    }

    private void setProgressMax(int max) {
        progressBar.setMax(max);
    }

    @Override
    public int getHighlightColor() {
        return colorTheme;
    }

    //Stop the speech WHENEVER page is changed
    //Also update the view
    @Override
    public void onPageSelected(final int position) {
        // Clearing slowSpeech makes the next word tap on a new page play at the normal rate.
        currentPosition = position;
        slowSpeech = false;
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }
        // Raises furthestPosition to one past the page reached; for example, reaching index 6 with
        // furthest 6 makes it 7.
        if (currentPosition >= furthestPosition && currentPosition < words.size()) {
            furthestPosition = currentPosition + 1;
        }
        long currentTime = System.currentTimeMillis();
        // Limits save attempts from swiping to one per 2000 ms; saveLevelProgress still skips
        // writes that would not raise the stored count.
        if (currentTime - lastSaveTime > 2000L) {
            saveLevelProgress();
        }
        setProgressPosition(currentPosition);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {
        // super is not called, so the only exit is setTestStarted(false). Every mode other than 1,
        // 4 and 5 saves progress first.
        switch (mode) {
            default:
                saveLevelProgress();
                logFirebaseEvent(R.string.firebase_event_learn_back_button);
                break;
            case 1:
                logFirebaseEvent(R.string.firebase_event_fav_view_back_button);
                break;
            case 5:
                logFirebaseEvent(R.string.firebase_event_mastered_view_back_button);
                break;
            case 4:
                logFirebaseEvent(R.string.firebase_event_custom_view_back_button);
                break;
        }
        setTestStarted(false);
    }

    @Override
    public void setTestStarted(boolean started) {
        Utility.logDebug(TAG, "mode " + mode + ", isDone " + testDone + ", currentPosition " + currentPosition
                + ", lastCompleted " + lastCompleted);
        // In level mode before the test, reaching the last index or having every word completed
        // records this level as the last one.
        if (words != null && mode == 0
                && !testDone
                && (currentPosition == words.size() - 1 || lastCompleted == words.size())) {
            Utility.saveLastLevel(this, level, levelType);
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // Either a favourite toggle outside level mode or started=true returns RESULT_OK. Only
        // started=false shows an interstitial before the activity finishes with a left-to-right
        // animation.
        if (testStarted) {
            setResult(RESULT_OK);
        }
        if (started) {
           setResult(RESULT_OK);
        } else {
            ((MyApplication) getApplicationContext()).showInterstitial();
        }
        finish();

        overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
    }

    private void finishWithTransition() {
        // Same steps as setTestStarted(false), except it uses the opposite animation; it runs
        // after ActivityTest has been launched.
        Utility.logDebug(TAG, "mode " + mode + ", isDone " + testDone + ", currentPosition " + currentPosition
                    + ", lastCompleted " + lastCompleted);
        if (words != null && mode == 0
                    && !testDone
                    && (currentPosition == words.size() - 1 || lastCompleted == words.size())) {
            Utility.saveLastLevel(this, level, levelType);
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (testStarted) {
            setResult(RESULT_OK);
        }
        ((MyApplication) getApplicationContext()).showInterstitial();
        finish();
        overridePendingTransition(R.anim.activity_on_from_right, R.anim.activity_off_to_left);
    }

    private void setToolbarTitle(String title) {
        // The title is set before setSupportActionBar so the action bar picks it up.
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private String getTitleForMode() {
        // Mode 0 and any unknown mode fall through to the level title.
        switch (mode) {
            case 1:
                return getString(R.string.star_words_title);
            case 5:
                return getString(R.string.drawer_item7);
            case 4:
                return getString(R.string.custom_words_title);
        }
        return getLevelTitle(levelType, level);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow mirrors the back button: the same saves in level mode, then the same
            // exit.
            case android.R.id.home:
                switch (mode) {
                    default:
                        saveLevelProgress();
                        logFirebaseEvent(R.string.firebase_event_learn_back_bar);
                        break;
                    case 1:
                        logFirebaseEvent(R.string.firebase_event_fav_view_back_bar);
                        break;
                    case 5:
                        logFirebaseEvent(R.string.firebase_event_mastered_view_back_bar);
                        break;
                    case 4:
                        logFirebaseEvent(R.string.firebase_event_custom_view_back_bar);
                        break;
                }
                setTestStarted(false);
                return true;

            case R.id.action_share:
                shareCurrentWord();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void shareCurrentWord() {
        // Needs a built adapter; a bad index is caught and reported rather than crashing the menu
        // action.
        if (adapter != null && currentPosition != -1) {
            try {
                WordEntry entry = words.get(currentPosition);
                if (entry != null) {
                    Utility.shareWord(this, entry);
                }
            } catch (Exception e) {
                Utility.reportException(e, TAG,
                        "shareWord position=" + currentPosition);
                Utility.logError(TAG, e.getMessage());
            }
        }
    }

    // Loader ids: 12 basic, 13 intermediate, 14 advanced words
    private void loadWordsFromDatabase() {
        // levelType 2 maps to 13, 3 to 14, and anything else to 12; for example, levelType 1 gives
        // 0 and so 12. This is the fallback when the stored file yields nothing.
        int id = levelType - 1 == 1
                ? 13
                : levelType - 1 == 2 
                ? 14
                : 12;
        
        getSupportLoaderManager().initLoader(
                id, 
                null, 
                this).forceLoad();
    }

    private void onWordsLoaded(final List data) {

        // Moves the result onto the main looper. It is dropped if the activity is finishing or not
        // resumed; in the latter case onResume loads the words again. A null or empty list hands
        // off to the database loader, and the dialog stays up until that loader finishes.
        Handler responseHandler = new Handler(getApplicationContext().getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if(!isFinishing() && resumed) {
                    if (data != null && data.size() > 0) {
                        words = data;
                        setupPager();
                        hideProgressDialog();
                    } else {
                        loadWordsFromDatabase();
                    }
                } else if (!isFinishing()) {
                    reloadOnResume = true;
                }
            }
        };
        responseHandler.sendEmptyMessage(0);

    }

    private boolean usesStoredWordList() {
        // These modes carry their own list in a file rather than loading a level.
        return mode == 5 
                || mode == 1
                || mode == 4;
    }

    private boolean isMasteredMode() {
        return mode == 5;
    }

    @Override
    public android.support.v4.content.Loader<LevelLoader.Result> onCreateLoader(int id, Bundle bundle) {
        // Every id gets a LevelLoader built from the current levelType, level and mode; the id
        // only decides how onLoadFinished handles the result.
        if(id == 6) {
            return new LevelLoader(getContext(),
                    Utility.getDatabase(getContext()), levelType, level, mode);
        } else {
            return new LevelLoader(getContext(),
                    Utility.getDatabase(getContext()), levelType, level, mode);
        }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<LevelLoader.Result> loader,
                                         LevelLoader.Result data) {
        // Ids 12 to 14 deliver a level's vocabulary and id 6 delivers test words. Each failure
        // restarts the same id at most twice, three attempts in all; after the third the dialog
        // closes, and a word load that failed also closes the screen as an empty list does.
        int loaderId = loader.getId();
        switch (loaderId) {
            case 12:
            case 13:
            case 14:
                if (data != null && data.getVocabularies() != null) {
                    loaderRetryCount = 0;
                    words = data.getVocabularies();
                    setupPager();
                    hideProgressDialog();
                } else {
                    destroyLoaderById(2);
                    if(loaderRetryCount < 2) {
                        loaderRetryCount++;
                        getSupportLoaderManager()
                                .restartLoader(loader.getId(), null, this)
                                .forceLoad();
                    } else {
                        hideProgressDialog();
                        setTestStarted(false);
                    }
                }
                break;
            case 6:
                if (data != null && data.getWords() != null) {
                    testRetryCount = 0;
                    // This local list of questions shadows the field, so the word list behind the
                    // pager is left as it is.
                    final List<Question> words =
                            Utility.createQuestions(data.getWords(), this);

                    Collections.shuffle(words);
                    hideProgressDialog();

                    Intent startTestIntent = ActivityTest
                            .createIntent(ActivityViewPager.this,
                                    levelType, level, progressId, maxScore, words);
                    startActivity(startTestIntent);
                    // Once the test screen has started, this activity leaves and always shows an
                    // interstitial.
                    finishWithTransition();

                } else {
                    destroyLoaderById(2);
                    if(testRetryCount < 2) {
                        testRetryCount++;
                        getSupportLoaderManager()
                                .restartLoader(loader.getId(), null, this)
                                .forceLoad();
                    } else {
                        hideProgressDialog();
                    }

                }
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<LevelLoader.Result> loader) {

    }

    public void destroyLoaderById(int id) {
        getSupportLoaderManager().destroyLoader(id);
    }

    public void showProgressDialog(int message) {
        // A single dialog is reused. Passing -1 keeps the previous title, and non-cancelable means
        // only hideProgressDialog closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }

        if (message != -1) {
            progressDialog.setTitle(message);
        }

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void logFirebaseEvent(int action) {
        // Level modes encode the level in the screen name; for example, level 3 of type 1 gives
        // "level=3#level_type=1". Modes 1, 4 and 5 use fixed names.
        String screenName = "level=" + level + "#level_type=" + levelType;
        switch (mode) {

            case 1:
                screenName = "AVPFav";
                break;

            case 4:
                screenName = "AVPCustom";
                break;

            case 5:
                screenName = "AVPMastered";
                break;

        }
        // Nothing is logged before onCreate has created analytics.
        if(analytics != null)
            Utility.logContentSelected(analytics,
                    getString(action), screenName, TAG);
    }
    private int getTtsEventId() {
        // Unknown modes reuse the learn-mode event.
        switch (mode) {
            case 0:
               return R.string.firebase_event_learn_tts;
            case 1:
                return R.string.firebase_event_fav_view_tts;
            case 5:
                return R.string.firebase_event_mastered_view_tts;
            case 4:
                return R.string.firebase_event_custom_view_tts;
        }
        return R.string.firebase_event_learn_tts;
    }
    
}
