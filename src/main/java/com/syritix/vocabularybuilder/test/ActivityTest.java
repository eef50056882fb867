/*
 * Runs a four-choice vocabulary quiz screen. Questions come either as a parcelled list in the
 * launching intent or, in mastered mode (id and level both -1), are built on a background thread
 * from mastered words and handed to the main thread by loadQuestions. Checking a radio button goes
 * through checkAnswer and markButton, which color the choices, add a point at most once per
 * question and may write a mastery state for the word. goToNext then advances or, after the last
 * question, picks a finish, reward-offer or fail dialog whose ids are resolved in onPositiveClick
 * and onNegativeClick. The fields questionIndex, score, answered and selection are shared by these
 * steps and saved and restored across recreation, while best scores are written in onPause and
 * finishTest.
 */
package com.syritix.vocabularybuilder.test;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syritix.vocabularybuilder.MyApplication;
import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.AlertDialogFragment;
import com.syritix.vocabularybuilder.alert.DatabaseHelper;
import com.syritix.vocabularybuilder.alert.ProgressHolder;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own click, radio-change, rewarded-ad and dialog listener, so every callback below
 * reads and changes the same fields.
 */
public class ActivityTest extends AppCompatActivity
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, RewardedVideoAdListener,
        AlertDialogFragment.AlertDialogListener {

    private TextView nextButton, mainWord, scoreText;
    private RadioButton radio1, radio2, radio3, radio4;
    private RadioGroup radioGroup;
    /**
     * questionIndex is the shown question; selection holds the checked radio view id, or -1 when
     * none; maxScore is the stored best score, or the question count in mastered mode;
     * adLoadRetries counts rewarded-ad load failures since the last success.
     */
    private int questionIndex, score, level = 0, levelType = 0, progressId = 0,
            maxScore, selection = -1, adLoadRetries;
    private List<Question> questions;
    // Mastered questions that arrived while the screen was not resumed; onResume sets them up.
    private List<Question> pendingQuestions;
    private String theme;
    private Animation shakeAnimation;
    /**
     * answered blocks a second scoring of the current question; answeredCorrectly is set by
     * markButton and cleared right after onCheckedChanged reads it; resumed gates delayed
     * navigation; rewarded stops score writes and the interstitial once a reward was granted.
     */
    private boolean answered, answeredCorrectly, resumed, autoAdvance, rewardOpened = false, rewardStarted = false, rewarded = false;
    private Toolbar toolbar;
    private AdView adView;
    private TextToSpeech tts;
    private FirebaseAnalytics analytics;
    private ProgressBar progressBar;
    private RewardedVideoAd rewardedAd;
    private ProgressDialog progressDialog;

    /**
     * Packs level type, level, progress id and best score as extras; the questions are copied into
     * an ArrayList extra only when present, so an empty list sends no data and onCreate closes the
     * screen unless the intent is for mastered mode.
     */
    public static Intent createIntent(Context context, int levelType, int level, int id, int maxScore,
                                      List<Question> questions) {
        Intent intent = new Intent(context, ActivityTest.class);
        intent.putExtra("level_type", levelType);
        intent.putExtra("level", level);
        intent.putExtra("id", id);
        intent.putExtra("maxscore", maxScore);
        if (questions != null && !questions.isEmpty()) {
            intent.putParcelableArrayListExtra("data", new ArrayList<>(questions));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.applyTheme(this);
        setContentView(R.layout.activity_test);

        initTts();
        theme = Utility.getCurrentTheme(this);
        toolbar = findViewById(R.id.toolbar);
        adView = findViewById(R.id.ad_view_test);
        autoAdvance = Utility.isJumpAutoNext(this);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing id reads as -1, which together with level -1 selects mastered mode in
            // isMastered.
            progressId = intent.getIntExtra("id", -1);
            level = intent.getIntExtra("level", 0);
            levelType = intent.getIntExtra("level_type", 0);
            if (isMastered()) {
                showProgress(R.string.progress_title_setup);
                // Decrypting words and building questions runs off the main thread; loadQuestions
                // posts the result back to the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        // Mastered words are fetched for levelType + 1, not levelType.
                        List<WordEntry> list = Utility.decryptWords(Utility.getDatabase(ActivityTest.this).getMasteredWords(levelType + 1));
                        List<Question> questions = Utility.createQuestions(list, ActivityTest.this);
                        Collections.shuffle(questions);
                        loadQuestions(questions);
                    }
                }.start();
            } else {
                // Normal level: the questions and the best score so far come from the intent.
                maxScore = intent.getIntExtra("maxscore", 0);
                questions = intent.getParcelableArrayListExtra("data");
                if (questions != null) {
                    // With a saved state setupViews only binds views, and onRestoreInstanceState
                    // then draws the restored question at the restored index.
                    setupViews(savedInstanceState);
                } else {
                    // Without questions nothing can be shown, so the failure is reported with the
                    // launch state and the screen closes.
                    Utility.reportException(new NullPointerException(), "ActivityTest", "onCreate  data is null, " +
                            "isMastered " + isMastered() + ", level " + level +
                            ", levelType " + levelType + ", progressId " + progressId);
                    finish();
                }
            }
        }

        String title;
        // Level -1 (mastered mode) uses a title per level type; any other level is formatted into
        // a per-type test title.
        if (level == -1) {
            title = getHomeTitle(levelType);
        } else {
            title = getLevelTitle(levelType, level);
        }
        setToolbarTitle(title);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        // Sessions shorter than 2 seconds are not counted, and a session ends after 300000 ms (5
        // minutes) of inactivity.
        analytics.setAnalyticsCollectionEnabled(true);
        analytics.setMinimumSessionDuration(2000);
        analytics.setSessionTimeoutDuration(300000);

        //load rewarded ad
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        // This activity is the listener, so the reward callbacks below drive the end of the test;
        // onDestroy detaches it again.
        rewardedAd.setRewardedVideoAdListener(this);
        //recreate interstitial ad
        ((MyApplication) getApplicationContext()).refreshInterstitial();
        // Loading starts now so the ad may be ready by the last question, when goToNext checks
        // isLoaded.
        loadRewardedAd();

        Utility.logDebug("ActivityTest", "onCreate savedInstanceState " + savedInstanceState);
        Utility.logScreen(analytics, this, "ActivityTest", null);
    }

    /**
     * Binds the quiz views and sizes the progress bar to the question count; the bar shows
     * questionIndex + 1, so the first of 10 questions shows 1 of 10. Only a fresh start draws the
     * first question here, because on recreation the index is restored later. Requires questions
     * to be non-null.
     */
    private void setupViews(Bundle savedInstanceState) {
        View parentRL = findViewById(R.id.parentRL);
        parentRL.setVisibility(View.VISIBLE);
        radio1 = findViewById(R.id.radio1Test);
        radio2 = findViewById(R.id.radio2Test);
        radio3 = findViewById(R.id.radio3Test);
        radio4 = findViewById(R.id.radio4Test);
        radioGroup = findViewById(R.id.radioGroupTest);
        radioGroup.setOnCheckedChangeListener(this);
        mainWord = findViewById(R.id.mainWordTest);
        ImageView speak = findViewById(R.id.speakTest);
        speak.setImageResource(R.drawable.speak);
        speak.setColorFilter(Utility.getAccentColor(this));
        scoreText = findViewById(R.id.scoreTest);
        nextButton = findViewById(R.id.next);
        progressBar = findViewById(R.id.progressBarTest);
        Utility.styleProgressBar(this, progressBar);
        progressBar.setMax(questions.size());
        progressBar.setProgress(questionIndex + 1);
        speak.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        if (savedInstanceState == null) {
            showQuestion();
            updateScoreText();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Questions built while the screen was paused were parked by loadQuestions; handing them
        // back now that resumed is true lets it set up the views.
        if (pendingQuestions != null) {
            loadQuestions(pendingQuestions);
            pendingQuestions = null;
        }
        Utility.loadBannerAd(this, adView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Only a new best score in a normal level is stored; because onPause runs on every leave,
        // an abandoned test still keeps its best. After a reward, onRewarded has already written
        // the full score, so it is not overwritten with the lower real one.
        if (score > maxScore && !isMastered()) {
            if (!rewarded) {
                Utility.getDatabase(this).updateProgressByLevelAndType(level, levelType, new String[]{"maxscore", "score"}, new int[]{score, score});
            }
            Utility.refreshUserIfOnline(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared here too so a pending auto-advance does nothing once state is being saved.
        resumed = false;
        super.onSaveInstanceState(outState);
        // Mastered mode rebuilds its questions in onCreate from the intent, so only normal levels
        // save the list.
        if (questions != null && !isMastered()) {
            outState.putParcelableArrayList("data", new ArrayList<>(questions));
        }
        // The answered flag is saved under the key checked, and selection under its own key for
        // re-marking on restore.
        outState.putInt("current_position", questionIndex);
        outState.putInt("level_type", levelType);
        outState.putInt("level", level);
        outState.putInt("maxscore", maxScore);
        outState.putInt("score", score);
        outState.putBoolean("checked", answered);
        outState.putInt("selection", selection);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            questions = savedInstanceState.getParcelableArrayList("data");
            questionIndex = savedInstanceState.getInt("current_position");
            levelType = savedInstanceState.getInt("level_type", 0);
            level = savedInstanceState.getInt("level", 0);
            maxScore = savedInstanceState.getInt("maxscore", 0);
            score = savedInstanceState.getInt("score", 0);
            answered = savedInstanceState.getBoolean("checked");
            selection = savedInstanceState.getInt("selection", -1);
        }
        // Redraws the restored question; checkAnswer(selection) recolors the chosen button, and
        // because answered comes back true incrementScore adds no second point. With selection -1
        // no case matches and nothing is marked.
        if (!isMastered()) {
            showQuestion();
            updateScoreText();
            checkAnswer(selection);
        }
    }

    private void showQuestion() {
        // Does nothing when the index is past the end of the list.
        if (questions != null && questions.size() > questionIndex) {
            final Question question = questions.get(questionIndex);
            mainWord.setText(question.getWord());
            // Expects four choices at indexes 0 to 3.
            radio1.setText(question.getChoices().get(0));
            radio2.setText(question.getChoices().get(1));
            radio3.setText(question.getChoices().get(2));
            radio4.setText(question.getChoices().get(3));
            // Resetting all four colors clears the green and red left by the previous answer; the
            // black theme uses orange text, every other theme black.
            int textColor;
            if (theme.equals("black")) {
                textColor = Utility.getColorCompat(this, R.color.holo_orange_dark);
            } else {
                textColor = Utility.getColorCompat(this, R.color.colorBlack);
            }
            radio1.setTextColor(textColor);
            radio2.setTextColor(textColor);
            radio3.setTextColor(textColor);
            radio4.setTextColor(textColor);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ignores every change after the first answer, including the -1 change fired by clearCheck
        // in goToNext, which happens before answered is reset.
        if (answered) {
            return;
        }

        // checkAnswer runs before answered is set, so incrementScore still counts this answer.
        checkAnswer(group.getCheckedRadioButtonId());
        answered = true;
        // Only a correct answer moves on by itself; a wrong one stays on screen until Next is
        // pressed.
        if (autoAdvance && answeredCorrectly) {
            scheduleNextQuestion();
        }

        answeredCorrectly = false;
    }

    /**
     * Moves on after 500 ms; if the screen is not resumed by then the step is dropped and the user
     * must press Next.
     */
    private void scheduleNextQuestion() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (resumed) {
                    goToNext();
                }
            }
        }, 500);
    }

    /**
     * Maps a radio view id to its button, stores it as selection and compares the shown text with
     * the answer ignoring case, so Apple matches apple. An id matching no radio, such as -1,
     * changes nothing, and a button with empty text is not marked.
     */
    private void checkAnswer(int checkedId) {
        String text;
        final String actualAnswer = questions.get(questionIndex).getAnswer();

        switch (checkedId) {
            case R.id.radio1Test:
                selection = R.id.radio1Test;
                text = radio1.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    if (text.equalsIgnoreCase(actualAnswer)) {
                        markButton(radio1, true);
                    } else {
                        markButton(radio1, false);
                    }
                }
                break;

            case R.id.radio2Test:
                selection = R.id.radio2Test;
                text = radio2.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    if (text.equalsIgnoreCase(actualAnswer)) {
                        markButton(radio2, true);
                    } else {
                        markButton(radio2, false);
                    }
                }
                break;

            case R.id.radio3Test:
                selection = R.id.radio3Test;
                text = radio3.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    if (text.equalsIgnoreCase(actualAnswer)) {
                        markButton(radio3, true);
                    } else {
                        markButton(radio3, false);
                    }
                }
                break;

            case R.id.radio4Test:
                selection = R.id.radio4Test;
                text = radio4.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    if (text.equalsIgnoreCase(actualAnswer)) {
                        markButton(radio4, true);
                    } else {
                        markButton(radio4, false);
                    }
                }
                break;
        }
    }

    /**
     * A correct answer turns the button green, adds a point and stores state 3 when the word's
     * stored score is 0, 1 or 2; a wrong one turns it red, highlights the right choice and stores
     * state 1 only when the stored score is 0. Other stored scores leave the database unchanged.
     */
    private void markButton(RadioButton button, boolean answeredCorrectly) {
        this.answeredCorrectly = answeredCorrectly;
        final Question question = questions.get(questionIndex);

        if (answeredCorrectly) {
            button.setTextColor(Utility.getColorCompat(this, R.color.colorGreen));
            incrementScore();
            switch (question.getScore()) {
                case 0:
                case 1:
                case 2: {
                    recordAnswer(3);
                    break;
                }
            }
        } else {
            // Question does not write this flag to its parcel, so it is lost when the list is
            // saved or sent in an intent.
            questions.get(questionIndex).setAnswered(true);
            button.setTextColor(Utility.getColorCompat(this, R.color.colorRed));
            highlightCorrect();
            switch (question.getScore()) {
                case 0: {
                    recordAnswer(1);
                    break;
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next) {
            goToNext();
        } else if (v.getId() == R.id.speakTest) {
            speakQuestion();
        }
    }

    /**
     * Without an answer this only logs and asks the user to pick one.
     */
    private void goToNext() {
        if (answered) {
            logEvent(R.string.firebase_event_test_view_next);
            // clearCheck fires onCheckedChanged while answered is still true, so the change is
            // ignored; swapping these two lines would treat the cleared state as an answer.
            radioGroup.clearCheck();
            answered = false;
            selection = -1;
            // Advances while a later question exists; with 10 questions, index 8 moves to 9, the
            // last one, and Next becomes Finish.
            if (questions.size() - 1 > questionIndex) {
                questionIndex++;
                showQuestion();
                if (questionIndex == questions.size() - 1) {
                    nextButton.setText(R.string.finish);
                }
                progressBar.setProgress(questionIndex + 1);
                Utility.animateView(this, radioGroup, R.anim.activity_on_from_right);
            } else {
                // Mastered mode has no pass or fail and simply ends.
                if (isMastered()) {
                    finishTest();
                } else {
                    // Failures are questions minus score; 10 questions with 7 correct gives 3.
                    // None failed saves progress and shows dialog 111; up to the configured
                    // maximum, with an ad loaded and ads enabled, dialog 122 offers a rewarded ad;
                    // otherwise dialog 112 offers a retry.
                    final int failed = questions.size() - score;
                    Utility.logDebug("ActivityTest", "onNextClick wrong " + failed + ", getMaxwrongtest " + Utility.config.getMaxwrongtest() + ", score " + score);
                    if (failed == 0) {
                        saveProgress();
                        Utility.showDialogIfActive(resumed, this, getSupportFragmentManager(),
                                getString(R.string.take_test_card_text_congratulations), getString(R.string.test_complete_card_text),
                                getString(R.string.ok), null, 111);
                    } else if (failed <= Utility.config.getMaxwrongtest() && rewardedAd.isLoaded() && Utility.shouldShowAds(this)) {
                        final String bodyText = String.format(getString(R.string.text_fail_reward_card_text), failed);
                        Utility.showDialogIfActive(resumed, this, getSupportFragmentManager(), getString(R.string.text_ops),
                                bodyText, getString(R.string.yes), getString(R.string.no), 122);
                    } else {
                        showFailDialog();
                    }
                }
            }
        } else {
            logEvent(R.string.firebase_event_test_view_next_no_answer);
            Utility.showToast(this, getString(R.string.test_select_answer));
        }
    }

    private void showFailDialog() {
        // Shows the score out of the question count; yes restarts the test and no ends it.
        final String text = String.format(getString(R.string.text_fail_card_text), score, questions.size());
        Utility.showDialogIfActive(resumed, this, getSupportFragmentManager(),
                getString(R.string.text_ops), text, getString(R.string.yes), getString(R.string.no), 112);
    }

    /**
     * Finds the answer's position among the choices by exact, case-sensitive equality and turns
     * that button green with the shake animation; if no choice matches, index ends at 4 and
     * nothing is highlighted.
     */
    private void highlightCorrect() {
        final Question question = questions.get(questionIndex);
        final List<String> choices = question.getChoices();
        int index = 0;
        for (String choice : choices) {
            if (choice.equals(question.getAnswer())) {
                break;
            }
            index++;
        }

        switch (index) {
            case 0:
                radio1.setTextColor(Utility.getColorCompat(this, R.color.colorGreen));
                radio1.startAnimation(shakeAnimation);
                break;

            case 1:
                radio2.setTextColor(Utility.getColorCompat(this, R.color.colorGreen));
                radio2.startAnimation(shakeAnimation);
                break;

            case 2:
                radio3.setTextColor(Utility.getColorCompat(this, R.color.colorGreen));
                radio3.startAnimation(shakeAnimation);
                break;

            case 3:
                radio4.setTextColor(Utility.getColorCompat(this, R.color.colorGreen));
                radio4.startAnimation(shakeAnimation);
                break;
        }
    }

    /**
     * Writes a mastery state for the current word id; markButton passes 3 after a correct answer
     * and 1 after a wrong one.
     */
    private void recordAnswer(int masterState) {
        Utility.getDatabase(this).updateMasteredWord(masterState, questions.get(questionIndex).getWordId());
    }

    private void incrementScore() {
        // Guarded by answered so a restored or repeated check cannot add a second point for the
        // same question.
        if (!answered) {
            score++;
            updateScoreText();
        }
    }

    private void updateScoreText() {
        scoreText.setText(String.format(getString(R.string.score), score));
    }

    /**
     * Marks this level's test as done and, when level is below the word count returned for this
     * level type, looks up the next level of the same type that is still closed (levelopen 0) and
     * opens it. A failed lookup is reported and logged, and then nothing is opened.
     */
    private void saveProgress() {
        final DatabaseHelper database = Utility.getDatabase(this);
        database.updateProgressByLevelAndType(level, levelType, new String[]{"testdone"}, new int[]{1});
        final int totalWordsLeft = database.countWordsByLevelType(levelType);
        List<ProgressHolder> holders = null;
        if (level < totalWordsLeft) {
            try {
                holders = database.getProgressList(new String[]{"levels", "leveltype", "levelopen"}, new int[]{level + 1, levelType, 0});
            } catch (Exception e) {
                Utility.reportException(e, "ActivityTest", "getProgress()");
                Utility.logError("ActivityTest", e.getMessage());
            }
            if (holders != null && holders.size() > 0) {
                database.updateProgressByLevelAndType(holders.get(0).getLevel(), holders.get(0).getLevelType(), new String[]{"levelopen"}, new int[]{1});
            }
        }
    }

    /**
     * Level types 0, 1 and 2 pick the three home titles; any other value leaves title null.
     */
    private String getHomeTitle(int levelType) {
        String title = null;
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

        assert title != null;
        return title;
    }

    /**
     * Switches on levelType - 1, so level types 1, 2 and 3 pick the basic, intermediate and
     * advanced titles, with the level number formatted in; level type 2 and level 4 gives the
     * intermediate title with 4.
     */
    private String getLevelTitle(int levelType, int level) {
        String title = null;
        switch (levelType - 1) {
            case 0: {
                title = getString(R.string.basic_words_level_test);
                break;
            }
            case 1: {
                title = getString(R.string.intermediate_words_level_test);
                break;
            }
            case 2: {
                title = getString(R.string.advance_words_level_test);
                break;
            }
        }

        assert title != null;
        return String.format(title, level);
    }

    /**
     * The title is set before setSupportActionBar so the action bar takes it, and the up arrow is
     * routed to onOptionsItemSelected.
     */
    private void setToolbarTitle(String title) {
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Common exit: stores a new best for a normal, unrewarded run, stops and releases the speech
     * engine, shows an interstitial unless a reward was earned, then closes with a slide-out
     * animation.
     */
    private void finishTest() {
        if (score > maxScore && !isMastered() && !rewarded) {
            Utility.getDatabase(this).updateProgressByLevelAndType(level, levelType, new String[]{"maxscore", "score"}, new int[]{score, score});
        }

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (!rewarded) {
            ((MyApplication) getApplicationContext()).showInterstitial();
        }
        finish();
        overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
    }

    /**
     * The engine starts asynchronously; onInit sets English at 0.8 speed unless startup failed. If
     * construction throws, the error is only printed and tts stays null, which speakQuestion
     * checks.
     */
    private void initTts() {
        try {
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        tts.setLanguage(Locale.ENGLISH);
                        tts.setSpeechRate(.8f);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // The shared rewarded ad must not keep this activity as its listener.
        if (rewardedAd != null) {
            rewardedAd.setRewardedVideoAdListener(null);
        }
        // Dismisses a setup spinner that is still showing so it does not outlive the activity.
        hideProgress();
    }

    @Override
    public void onBackPressed() {
        logEvent(R.string.firebase_event_test_view_back_button);
        confirmQuit();
    }

    /**
     * Leaves at once when nothing has been scored or answered; otherwise asks with dialog 101.
     */
    private void confirmQuit() {
        if (score <= 0 && !answered) {
            finishTest();
        } else {
            Utility.showDialogIfActive(resumed, this, getSupportFragmentManager(), getString(R.string.quit_test), getString(R.string.quit_test_message), getString(R.string.yes),
                    getString(R.string.no), 101);
        }
    }

    /**
     * Reads the current word aloud, replacing any queued speech; from Lollipop the four-argument
     * speak is used with the word as its utterance id.
     */
    private void speakQuestion() {
        logEvent(R.string.firebase_event_test_view_tts);
        if (tts != null) {
            final Question question = questions.get(questionIndex);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(question.getWord(), TextToSpeech.QUEUE_FLUSH, null);
            } else {
                tts.speak(question.getWord(), TextToSpeech.QUEUE_FLUSH, null, question.getWord());
            }
        }
    }

    /**
     * Dialog ids: 101 confirms quitting, 111 closes a perfect run, 112 retries, 107 moves on only
     * when auto-advance is on, 122 plays the rewarded ad.
     */
    @Override
    public void onPositiveClick(int dialogId) {
        switch (dialogId) {
            case 101: {
                logEvent(R.string.firebase_event_test_view_quit_yes);
                finishTest();
                break;
            }

            case 111: {
                finishTest();
                break;
            }

            // Retry: restarts the same test from the original intent, with the best score as it
            // now stands and no history so back does not return to the failed run.
            case 112: {
                Intent intent = getIntent();
                if (intent == null) {
                    intent = createIntent(this, levelType, level, progressId, maxScore, questions);
                }
                // The better of the stored and current score goes to the new run; maxScore 6 and
                // score 8 pass 8.
                intent.putExtra("maxscore", Math.max(maxScore, score));
                // No history, so going back from the new run does not return to this failed one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                ((MyApplication) getApplicationContext()).showInterstitial();
                finish();
                startActivity(intent);
                overridePendingTransition(R.anim.activity_on_from_right, R.anim.activity_off_to_left);
                break;
            }

            case 107: {
                if (autoAdvance) {
                    goToNext();
                }
                break;
            }

            case 122: {
                showRewardedAd();
                break;
            }
        }
    }

    /**
     * Declining to quit keeps the test going; declining a retry ends it; declining the ad falls
     * back to the ordinary fail dialog.
     */
    @Override
    public void onNegativeClick(int dialogId) {
        switch (dialogId) {
            case 101: {
                logEvent(R.string.firebase_event_test_view_quit_no);
                break;
            }

            case 112: {
                finishTest();
                break;
            }

            case 122: {
                showFailDialog();
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow asks the same quit question as the back button.
        if (id == android.R.id.home) {
            logEvent(R.string.firebase_event_test_view_back_bar);
            confirmQuit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts to the main looper so the view work runs on the UI thread even when called from the
     * setup thread; in mastered mode the best score is set to the question count.
     */
    private void loadQuestions(final List<Question> questions) {
        new Handler(getApplicationContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Skipped if the screen is closing; if it is not resumed the questions wait for
                // onResume, which hands them back here.
                if (!isFinishing() && resumed) {
                    hideProgress();
                    maxScore = questions.size();
                    ActivityTest.this.questions = questions;
                    setupViews(null);
                } else if (!isFinishing()) {
                    pendingQuestions = questions;
                }
            }
        }.sendEmptyMessage(0);
    }

    /**
     * Reuses one dialog, and -1 keeps its current title. The user cannot cancel it, so only
     * hideProgress removes it; on a finishing activity it is dismissed instead of shown.
     */
    public void showProgress(int message) {
        Utility.logDebug("ActivityTest", "showProgressBar Decipher");
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (message != -1) {
            progressDialog.setTitle(message);
        }

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        if (!isFinishing()) {
            progressDialog.show();
        } else {
            hideProgress();
        }
    }

    /**
     * Dropping the reference makes showProgress build a new dialog next time; with no dialog
     * present this only logs.
     */
    public void hideProgress() {
        Utility.logDebug("ActivityTest", "hideProgressBar Decipher");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Tags each event with level and level type, as level=3#level_type=1; nothing is logged before
     * analytics is created in onCreate.
     */
    public void logEvent(int resourceId) {
        if (analytics != null) {
            final String itemName = getString(resourceId);
            Utility.logContentSelected(analytics, itemName, "level=" + level + "#level_type=" + levelType, "ActivityTest");
        }
    }

    /**
     * Mastered mode is signalled only by both id and level being -1.
     */
    private boolean isMastered() {
        return progressId == -1 && level == -1;
    }

    /**
     * Does nothing if the ad has not loaded yet.
     */
    public void showRewardedAd() {
        if (rewardedAd.isLoaded()) {
            rewardedAd.show();
        }
    }

    /**
     * Loads only when ads are shown for this user.
     */
    private void loadRewardedAd() {
        if (Utility.shouldShowAds(this)) {
            rewardedAd.loadAd(getString(R.string.reward_ad_unit_id), new AdRequest.Builder().build());
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // A successful load resets the failure count, so later failures get fresh retries.
        adLoadRetries = 0;
        Utility.logDebug("ActivityTest", "onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Utility.logDebug("ActivityTest", "onRewardedVideoAdOpened");
        rewardOpened = true;
    }

    @Override
    public void onRewardedVideoStarted() {
        Utility.logDebug("ActivityTest", "onRewardedVideoStarted");
        rewardStarted = true;

    }

    @Override
    public void onRewardedVideoAdClosed() {
        Utility.logDebug("ActivityTest", "onRewardedVideoAdClosed");
        // Closing without a reward ends the test; after a reward, onRewarded has already ended it.
        if (!rewarded) {
            finishTest();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Utility.logDebug("ActivityTest", "onRewarded rewardItem " + rewardItem.getAmount() + ", type " + rewardItem.getType());
        // A watched ad counts as a perfect run: every word of the level gets state 3, score and
        // best become the question count, the next level is opened and the test ends. Setting
        // rewarded first keeps onPause and finishTest from writing the lower real score and skips
        // the interstitial.
        rewarded = true;
        Utility.getDatabase(this).updateMasteredWordsByLevel(level, levelType, 3);
        Utility.getDatabase(this).updateProgressByLevelAndType(level, levelType, new String[]{"maxscore", "score"}, new int[]{questions.size(), questions.size()});
        saveProgress();
        finishTest();
    }

    @Override
    public void onRewardedVideoCompleted() {
        Utility.logError("ActivityTest", "onRewardedVideoCompleted ");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int error) {
        // Retries at once while fewer than five failures have occurred in a row, so at most five
        // attempts run until a success resets the count.
        adLoadRetries++;
        if (adLoadRetries < 5) {
            loadRewardedAd();
        }
        Utility.logError("ActivityTest", "onRewardedVideoAdFailedToLoad mInterstitialAd error " + error + ", retry " + adLoadRetries);
    }

    @Override
    public void onPositiveWordClick(int dialogId) {
    }
}
