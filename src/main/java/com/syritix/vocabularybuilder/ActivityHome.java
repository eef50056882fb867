/*
 * Runs the app's main screen: it waits for a remote-config decipher key, prepares the word
 * database, then shows one content fragment at a time in the activity's containers. Screens are
 * reached by starting HomeAsyncLoader loaders. Each loader id stands for one screen.
 * handleLoadFinished merges each result into the shared wordData, builds the fragment with
 * createFragment and posts setFragment through a main-looper Handler. setFragment swaps the
 * fragment in a single-pane or tablet layout and records currentFragmentType. Drawer clicks, back
 * presses, numbered dialog button callbacks, billing callbacks, push-intent extras and
 * remote-config fetch results all lead into those same loaders, dialogs and fragment switches. The
 * resumed flag, true only between onResume and onPause or onSaveInstanceState, gates nearly every
 * UI step.
 */
package com.syritix.vocabularybuilder;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.syritix.vocabularybuilder.alert.AlertDialogFragment;
import com.syritix.vocabularybuilder.alert.DatabaseHelper;
import com.syritix.vocabularybuilder.alert.ProgressCounter;
import com.syritix.vocabularybuilder.alert.ProgressHolder;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;
import com.syritix.vocabularybuilder.auth.SignInFragment;
import com.syritix.vocabularybuilder.billing.BillingManager;
import com.syritix.vocabularybuilder.g.CardListFragment;
import com.syritix.vocabularybuilder.custom.CustomFragment;
import com.syritix.vocabularybuilder.fcm.ConfigListener;
import com.syritix.vocabularybuilder.fcm.NotificationObserver;
import com.syritix.vocabularybuilder.home.HomeFragment;
import com.syritix.vocabularybuilder.notification.NotificationHelper;
import com.syritix.vocabularybuilder.search.SearchCursorAdapter;
import com.syritix.vocabularybuilder.search.SearchCursorAdapter.SearchWordItem;
import com.syritix.vocabularybuilder.search.SearchResultActivity;
import com.syritix.vocabularybuilder.settings.SettingsFragment;
import com.syritix.vocabularybuilder.test.ActivityTest;
import com.syritix.vocabularybuilder.test.Question;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * Acts as the loader callback, drawer callback, billing listener, alert dialog listener and
 * NotificationObserver observer at once, so all of those flows share the fields below.
 */
public class ActivityHome extends AppCompatActivity implements LoaderManager.LoaderCallbacks<HomeAsyncLoader.HomeData>,
        FragmentDrawer.DrawerCallback, BillingManager.BillingListener, AlertDialogFragment.AlertDialogListener, Observer {
    /**
     * Request codes for activities started for a result. onActivityResult switches on them,
     * together with the literal 101 used for billing, so the values must stay distinct.
     */
    private static final int ACTIVITY_CODE_RECOGNITION_SPEECH = 2;
    private static final int ACTIVITY_CODE_SPEECH = 1;
    /**
     * Used when opening SearchResultActivity from openSearchResult. Its result reloads favourites
     * if the favourites list is on screen.
     */
    private static final int ACTIVITY_CODE_STAR = 4;
    /**
     * Loader ids passed to LoaderManager. handleLoadFinished compares loader.getId() with these
     * constants, and also with the literals 12, 13 and 14, so every id must be unique.
     */
    private static final int LOADER_ID_INIT_DB = 1;
    private static final int LOADER_ID_GET_HOME_DATA = 2;
    private static final int LOADER_ID_GET_FAVORITE_WORDS = 4;
    private static final int LOADER_ID_GET_CUSTOM_WORDS = 5;
    private static final int LOADER_ID_TAKE_TEST_PUSH = 7;
    private static final int LOADER_ID_HIDE_ADS = 8;
    private static final int LOADER_ID_GET_TEST_LEVELS = 9;
    private static final int LOADER_ID_GET_SEARCH_WORDS = 10;
    private static final int LOADER_ID_GET_MASTERED_NAV = 11;
    /**
     * Divisors applied to the stored launch count in showPendingDialogs. For example, launch 6 is
     * divisible by both 2 and 3, while launch 9 is only divisible by 3.
     */
    private static final int FREQUENCY_OF_PLAY_STORE_SHARE = 3;
    private static final int FREQUENCY_OF_LAUNCH = 2;
    /**
     * One file name shared by the favourites, custom and mastered lists. Each createFragment call
     * overwrites it, and onActivityResult deletes it before favourites are reloaded.
     */
    private static final String CUSTOM_FILE_NAME = "custom";
    private static final String TAG = "ActivityHome";
    private static final String IAP_TAG = "ActivityHome_IAP";
    /**
     * Intent extra key. When the extra is true on the first resume with an existing database, the
     * settings screen opens instead of the home loader.
     */
    private static final String TAB_TAG = "SettingsFragment";
    /**
     * Version number compared with the saved version and with the remote-config update version,
     * and used to match the custom message target version.
     */
    private final int mCurrentAppVersion = 83;
    /**
     * Type of the fragment on screen. It is -1 until the first setFragment completes and is set
     * back to -1 after the database init loader finishes. Other values follow createFragment and
     * Utility.getFragmentTag, for example 0 home, 1 test levels, 2 favourites, 3 custom, 7 card
     * list, 10 settings and 17 mastered.
     */
    private int currentFragmentType = -1;
    private Toolbar toolbar;
    private FragmentDrawer navigationDrawer;
    private FragmentManager fragmentManager;
    /**
     * These two flags suppress pending and theme dialogs while an update dialog is up. Button
     * callbacks for dialogs 103 and 114 clear them again.
     */
    private boolean forceUpdateShown = false;
    private boolean softUpdateShown = false;
    private FirebaseAnalytics analytics;
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    /**
     * Set only when the billing setup finishes with response code 0. processBilling and drawer
     * item 14 refuse to act until it is set.
     */
    private boolean billingReady;
    /**
     * Tracks whether networkReceiver is registered, so handleNoDecipherKey registers it once and
     * handleDecipherKey unregisters it only when needed.
     */
    private boolean receiverRegistered;
    /**
     * True from onCreate until the first onPause or a state restore. It decides whether launch
     * intent extras are processed and whether pending dialogs may appear.
     */
    private boolean configReady;
    private ProgressDialog progressDialog;
    /**
     * Retry counters for the home and favourites loaders. Each allows at most two extra attempts
     * after a null or empty result, and is reset on success.
     */
    private int holderLoadCount, favLoadCount;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private SearchCursorAdapter searchAdapter;
    private DatabaseHelper database;
    /**
     * Shared result holder. Each loader fills a different part: progress list, word list, sample
     * words, mastered words or the search word list. Later results are merged into the first
     * object rather than replacing it, so data loaded for one screen stays available to the
     * others.
     */
    private HomeAsyncLoader.HomeData wordData;
    public boolean resumed = false;
    /**
     * Set when launchDialog or a custom message shows a dialog and cleared by either button
     * callback. While it is set, a forced theme change is held back.
     */
    private boolean dialogShowing = false;
    private boolean tabletLayout = false;
    private boolean firstRun;
    private NetworkChangeReceiver networkReceiver;
    /**
     * Copy of the config key, taken once handleDecipherKey runs. While it is null, favourites and
     * word-of-day stay unavailable, and the fetch callback treats a key appearing in config as the
     * moment to start setup.
     */
    private String decipherKey;
    private Dialog speechDialog;
    private BillingManager mBillingManager;
    /**
     * Item kept by handlePurchase so that drawer item 14 can pass its purchase token to consumeAsync.
     */
    private Purchase purchase;
    /**
     * Details from onSkuDetailsLoaded, passed as is to initiatePurchaseFlow.
     */
    private SkuDetails productDetails;
    private int masteredLoadCount;


    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, HomeAsyncLoader.HomeData data) {
        // Every loader result goes through handleLoadFinished, which ignores results once the
        // activity is paused or finishing.
        handleLoadFinished(loader, data);
    }

    /**
     * Nothing to release, because results are merged into wordData and stay there after a loader
     * is reset.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A system in night mode turns night mode on before the theme is applied; otherwise
            // the stored setting stays. Any failure here is only reported and does not stop startup.
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                Utility.setNightMode(this, true);
            }
        } catch (Exception e) {
            Utility.reportException(e, TAG, "onCreate while checking night mode " + e.getMessage());
        }
        // The theme must be applied before setContentView so that the inflated layout uses it.
        Utility.applyTheme(this);
        Utility.config.updateMaxSettings(this);
        // Starts the remote-config fetch. Its callback may later call handleDecipherKey and
        // onConfigChange, possibly after onResume has already run.
        initFirebase();
        fragmentManager = this.getSupportFragmentManager();
        setContentView(R.layout.activity_home);
        // A device that does not force portrait is treated as a tablet, and its fragments are
        // routed through showTabletFragment.
        tabletLayout = !getResources().getBoolean(R.bool.portrait_only);
        // Runs the force-update check from stored preferences before config arrives; dialog 103
        // is shown even though the screen is not resumed yet.
        checkAppVersion();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        navigationDrawer = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // The drawer reports item clicks and state changes back through the DrawerCallback methods
        // of this activity.
        navigationDrawer.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
        navigationDrawer.setCallback(this);
        // The banner ad is loaded only when config enables it; otherwise its view is removed from
        // the layout.
        if (Utility.config.isActivity_main_ban_adv_enable()) {
            Utility.loadBannerAd(this, (AdView) findViewById(R.id.ad_view));
        } else {
            findViewById(R.id.ad_view).setVisibility(View.GONE);
        }
        // Lets the first handleDecipherKey call process the launch intent's extras and pending
        // dialogs.
        configReady = true;
        // Makes the very first home fragment appear without the slide-in animation.
        firstRun = true;
        NotificationHelper.cancelDailyAlarm(this);
    }

    @Override
    public void onDrawerItemClick(View view, int position) {
        // Re-reads the maximum settings when leaving the settings screen, so values changed there
        // apply before the next screen loads.
        refreshSettings();
        switch (position) {
            case 0:
                if (!Utility.config.isStopalltracking()) {
                    logFirebaseEvent(R.string.firebase_event_nav_drawer_home);
                }
                // Reloads home data only when home is not already on screen.
                if (currentFragmentType != 0) {
                    startLoader(LOADER_ID_GET_HOME_DATA);
                }
                break;
            case 1:
                if (!Utility.config.isStopalltracking()) {
                    logFirebaseEvent(R.string.firebase_event_nav_drawer_test);
                }
                startLoader(LOADER_ID_GET_TEST_LEVELS);
                break;
            case 2:
                if (!Utility.config.isStopalltracking()) {
                    logFirebaseEvent(R.string.firebase_event_nav_drawer_fav);
                }
                // Favourites need a cipher built from the config key. Until one exists, the user
                // only sees the setup toast.
                if (decipherKey != null && Utility.getCipher(decipherKey) != null) {
                    Utility.logDebug(TAG, "getMyCipher should be initialized");
                    // Types 3 and 17 both show a CustomFragment. Destroying the finished
                    // favourites loader makes the following initLoader create a fresh one instead
                    // of reusing the old loader and its cached result.
                    if (currentFragmentType == 3 || currentFragmentType == 17) {
                        stopLoader(LOADER_ID_GET_FAVORITE_WORDS);
                    }
                    startLoader(LOADER_ID_GET_FAVORITE_WORDS);
                } else {
                    Utility.showToast(this, getString(R.string.progress_title_setup));
                    Utility.logDebug(TAG, "getMyCipher is null");
                }
                break;
            case 3:
                if (!Utility.config.isStopalltracking()) {
                    logFirebaseEvent(R.string.firebase_event_nav_drawer_custom);
                }
                startLoader(LOADER_ID_GET_CUSTOM_WORDS);
                break;
            case 4:
                if (!Utility.config.isStopalltracking()) {
                    logEvent(R.string.firebase_event_rating, "drawer");
                }
                Utility.shareApp(this);
                break;
            case 5:
                if (Utility.isNetworkAvailable(this)) {
                    logEvent(R.string.firebase_event_sharing, "drawer");
                    Utility.incrementRatingYes(Utility.getPrefs(this));
                    Utility.openPlayStore(getApplicationContext());
                } else {
                    Utility.showNoInternetToast(this);
                }
                break;
            case 6:
                showAuthDialog(1);
                break;
            case 7:
                if (!Utility.config.isStopalltracking()) {
                    logFirebaseEvent(R.string.firebase_event_words_mastered);
                }
                startLoader(LOADER_ID_GET_MASTERED_NAV);
                break;
            case 8:
                Utility.openApp(this, "com.example.idioms");
                break;
            case 9:
                Utility.openApp(this, "com.example.dictionary.english");
                break;
            case 10:
                // The settings fragment opens only above API level 19. Older devices get an
                // informational dialog with id 106, which neither button callback handles.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    if (!Utility.config.isStopalltracking()) {
                        logFirebaseEvent(R.string.firebase_event_nav_drawer_settings);
                    }
                    setFragment(createFragment(10), 10);
                    setTitle(R.string.settings);
                } else {
                    if (!Utility.config.isStopalltracking()) {
                        logFirebaseEvent(R.string.firebase_event_nav_drawer_settings_below_lollipop);
                    }
                    // A null negative label gives a dialog with only an OK button.
                    Utility.showDialogIfActive(resumed, this, fragmentManager,
                            getString(R.string.settings), getString(R.string.settings_not_available), getString(R.string.ok), null, 106);
                }
                break;
            case 11:
                if (!Utility.config.isStopalltracking()) {
                    logFirebaseEvent(R.string.firebase_event_nav_drawer_send_feedback);
                }
                Utility.sendFeedbackEmail(this);
                break;
            case 12:
                Utility.openUrl(this, "https://privacypolicies.com/privacy/view/example-policy");
                break;
            case 13:
                if (!Utility.config.isStopalltracking()) {
                    logFirebaseEvent(R.string.firebase_event_nav_drawer_exit);
                }
                Utility.showDialogIfActive(resumed, this, fragmentManager, getString(R.string.exit), getString(R.string.exit_app_message), getString(R.string.yes), getString(R.string.no), 101);
                break;
            case 14:
                // Once billing is ready and an item was stored by handlePurchase, its token is
                // consumed, and onConsumeFinished completes the flow. Otherwise only diagnostics
                // are logged, and a BillingManager is created if none exists.
                if (isBillingRead() && purchase != null) {
                    Utility.logError(IAP_TAG, "Let's try to consume ");
                    mBillingManager.consumeAsync(purchase.getPurchaseToken());
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("onConsumeResponse mBillingManager = null? ");
                    if (mBillingManager == null) {
                        sb.append(true).append(", ");
                        mBillingManager = new BillingManager(this, this);
                    }
                    if (purchase == null) sb.append(true).append(" myPurchase is null");
                    Utility.logError(IAP_TAG, sb.toString());
                }
                break;
        }
    }

    /**
     * callerActivity is handed to SignInFragment. The sign-out confirmation, dialog 113, calls
     * back here with 5 from onPositiveClick.
     */
    private void showAuthDialog(int callerActivity) {
        // A paused activity gets the same no-internet toast as a missing connection, because no
        // dialog can be shown.
        if (!Utility.isNetworkAvailable(this) || !resumed) {
            Utility.showToast(this, getString(R.string.no_internet));
            return;
        }
        if (navigationDrawer != null && navigationDrawer.getAdapter() != null) {
            // When FirebaseAuth.getInstance().getCurrentUser() returns null, or the sign-out was
            // confirmed (5), the sign-in fragment is shown; otherwise the sign-out confirmation is shown.
            if (FirebaseAuth.getInstance().getCurrentUser() == null || callerActivity == 5) {
                SignInFragment dialogFragment = SignInFragment.newInstance(callerActivity);
                dialogFragment.show(getSupportFragmentManager(), "GoogleSingInFragment");
            } else {
                Utility.showDialogIfActive(resumed, this, fragmentManager,
                        getString(R.string.drawer_log_out), getString(R.string.sign_out_message), getString(R.string.yes),
                        getString(R.string.no), 113);
            }
        }
    }

    /**
     * Back is consumed in priority order: first closing an open drawer, then collapsing an
     * expanded search view, and only then navigating by screen type.
     */
    @Override
    public void onBackPressed() {
        if (navigationDrawer != null && navigationDrawer.getDrawerOpen()) {
            navigationDrawer.setDrawerOpen(false);
            navigationDrawer.closeDrawer();
            return;
        }
        if (searchView != null && !searchView.isIconified()) {
            searchView.onActionViewCollapsed();
            Utility.hideKeyboard(this, getCurrentFocus());
            return;
        }

        // Home asks to exit with dialog 101. Most other screens return to home by reloading home
        // data. Screens 16 and 17 step back to the list they were opened from.
        switch (currentFragmentType) {
            case 0:
                Utility.showDialogIfActive(resumed, this, fragmentManager, getString(R.string.exit), getString(R.string.exit_app_message), getString(R.string.yes), getString(R.string.no), 101);
                break;
            case 1:
            case 2:
            case 7:
            case 10:
            case 14:
            case 15:
                // Only leaving settings schedules an interstitial from here; setFragment also
                // schedules one for the type it replaces.
                boolean launchAd = currentFragmentType == 10;
                int backEvent = R.string.firebase_event_level_back_button;
                if (currentFragmentType == 2) {
                    backEvent = R.string.firebase_event_fav_back_button;
                } else if (currentFragmentType == 1) {
                    backEvent = R.string.firebase_event_test_level_back_button;
                } else if (currentFragmentType == 10) {
                    backEvent = R.string.firebase_event_settings_back_button;
                }
                if (!Utility.config.isStopalltracking()) {
                    logFirebaseEvent(backEvent);
                }
                refreshSettings();
                startLoader(LOADER_ID_GET_HOME_DATA);
                setTitle(R.string.app_name);
                if (launchAd) {
                    scheduleAdDisplay(10);
                }
                break;
            case 3:
                // On the custom screen, back first closes the input form if the fragment reports
                // it as shown, and only a second back returns home.
                CustomFragment customFragment =
                        (CustomFragment) fragmentManager.findFragmentByTag(Utility.getFragmentTag(3));
                if (customFragment != null && customFragment.isInputShown()) {
                    if (!Utility.config.isStopalltracking()) {
                        logFirebaseEvent(R.string.firebase_event_custom_fab_back);
                    }
                    customFragment.updateView();
                } else {
                    if (!Utility.config.isStopalltracking()) {
                        logFirebaseEvent(R.string.firebase_event_custom_back_button);
                    }
                    startLoader(LOADER_ID_GET_HOME_DATA);
                }
                break;
            case 6:
                // While sync runs, back does nothing except tell the user it is in progress.
                Utility.showToast(this, getString(R.string.sync_in_progress));
                break;
            case 16:
                // Type 16 returns to the test level list without a loader, reusing the search
                // results already in wordData.
                setFragment(createFragment(1), 1);
                setTitle(R.string.app_name);
                break;
            case 17:
                // When wordData still holds exactly three sample words, the card list is rebuilt
                // directly from them; otherwise the mastered navigation loader fetches them again.
                if (wordData != null && wordData.getSampleWords() != null && wordData.getSampleWords().size() == 3) {
                    setFragment(createFragment(7), 7);
                    setTitle(R.string.drawer_item7);
                } else {
                    startLoader(LOADER_ID_GET_MASTERED_NAV);
                }
                break;
        }
    }

    /**
     * Entry point for every screen switch; callers from loader results reach it through
     * createFragmentHandler.
     */
    public void setFragment(Fragment newFragment, int passedFragType) {
        // Fragment transactions are skipped entirely once the activity is paused, state is saved
        // or it is finishing. In that case currentFragmentType also stays unchanged.
        if (!resumed || isFinishing()) return;
        Utility.logDebug(TAG, "currentFragment decipher "
                + Utility.getFragmentTag(currentFragmentType) + " id=" + currentFragmentType
                + ", new fragmentType " + Utility.getFragmentTag(passedFragType) + " id=" + passedFragType);
        if (newFragment == null) return;
        try {
            if (fragmentManager == null) {
                fragmentManager = this.getSupportFragmentManager();
            }
            // A different type replaces the fragment. The same type updates the existing fragment
            // found by tag, without a new transaction.
            if (currentFragmentType != passedFragType) {
                if (tabletLayout) {
                    showTabletFragment(newFragment, passedFragType);
                } else {
                    String tag = Utility.getFragmentTag(passedFragType);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    // Home slides in from the left except on its first display. Returns from 16 to
                    // 1 and from 17 to 7 also slide from the left. Every other switch slides in
                    // from the right.
                    if (passedFragType == 0) {
                        if (!firstRun) {
                            ft.setCustomAnimations(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
                        }
                        firstRun = false;
                    } else if ((currentFragmentType == 16
                            && passedFragType == 1) ||
                            (currentFragmentType == 17
                                    && passedFragType == 7)
                            ) {
                        ft.setCustomAnimations(R.anim.activity_in_from_left, R.anim.activity_out_to_right);

                    } else {
                        ft.setCustomAnimations(R.anim.activity_on_from_right, R.anim.activity_off_to_left);
                    }
                    ft.replace(R.id.container_body, newFragment, tag);
                    ft.commit();
                    Utility.logScreen(analytics, this, TAG, tag);
                }
            } else {
                Utility.logDebug(TAG, "decipher currentFragment is same as an old fragment");
                Fragment fragment = fragmentManager.findFragmentByTag(Utility.getFragmentTag(passedFragType));
                if (fragment != null && wordData != null) {
                    // The existing fragment is updated with fresh wordData only for favourites (a
                    // CustomFragment of type 2) and for a HomeFragment with a progress list. On
                    // tablets other same-type requests are routed to showTabletFragment again.
                    if (newFragment instanceof CustomFragment && passedFragType == 2) {
                        ((CustomFragment) fragment).setWords(wordData.getWordList());
                    } else if (newFragment instanceof HomeFragment && wordData.getProgressList() != null) {
                        ((HomeFragment) fragment).setProgressList(wordData.getProgressList());
                    } else if (tabletLayout) {
                        showTabletFragment(newFragment, passedFragType);
                    }
                }
            }
            hideProgress();
            // scheduleAdDisplay must receive the type being replaced, so it runs before
            // currentFragmentType is overwritten on the next line. For example, leaving settings
            // passes 10 and can show an interstitial.
            scheduleAdDisplay(currentFragmentType);
            this.currentFragmentType = passedFragType;
        } catch (Exception e) {
            e.printStackTrace();
            Utility.reportException(e, TAG, "Exception during setFragment fragmentType = " + passedFragType);
        }
    }

    /**
     * Posts a message that is handled 500 ms later. The interstitial is shown only when the screen
     * being left was settings (10), custom (3) or the card list (7).
     */
    private void scheduleAdDisplay(final int oldFragment) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0 &&
                        (oldFragment == 10
                                || oldFragment == 3
                                || oldFragment == 7
                        )) {
                    ((MyApplication) getApplication()).showInterstitial();
                    Utility.logDebug(TAG, "showing Adv");
                }
            }
        }.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Two-pane routing. Types 15, 16 and 17 fill the right pane and make it visible. Types 3, 2
     * and 10 replace main_container and hide the right pane. Everything else replaces
     * container_body after removing a CustomFragment or SettingsFragment that is on screen.
     */
    private void showTabletFragment(Fragment fragment, int passedFragType) {
        if (!resumed || isFinishing()) return;
        String tag = Utility.getFragmentTag(passedFragType);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Utility.logDebug(TAG, "isTabletLayout " + tabletLayout);
        LinearLayout rightContainer = (LinearLayout) findViewById(R.id.right_container);
        if (passedFragType == 15 ||
                passedFragType == 16 ||
                passedFragType == 17) {
            ft.replace(R.id.right_container, fragment, tag);
            rightContainer.setVisibility(View.VISIBLE);

        } else if (passedFragType == 3 ||
                passedFragType == 2 ||
                passedFragType == 10) {
            ft.replace(R.id.main_container, fragment, tag);
            if (rightContainer != null) {
                rightContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            // The current type's fragment is removed first when it is a custom or settings
            // fragment, then the new one takes container_body.
            Fragment currentFragment = fragmentManager.findFragmentByTag(Utility.getFragmentTag(currentFragmentType));
            if (currentFragment instanceof CustomFragment || currentFragment instanceof SettingsFragment) {
                ft.remove(currentFragment);
            }
            ft.replace(R.id.container_body, fragment, tag);
            if (rightContainer != null) {
                rightContainer.setVisibility(View.INVISIBLE);
            }
        }
        Utility.logScreen(analytics, this, TAG, tag);
        // The commit is skipped if the activity stopped being resumed while the transaction was
        // being built.
        if (!isFinishing() && resumed) {
            ft.commit();
        }
    }

    /**
     * Fragment types 0, 1, 2, 3, 7 and 17 read from wordData, so a matching loader must have
     * filled it first. Unknown types return null, which setFragment ignores.
     */
    private Fragment createFragment(int fragmentType) {
        Fragment newFragment;
        String file = null;
        switch (fragmentType) {
            case 0:
                // Home and test levels share HomeFragment over the same progress list and differ
                // only in the mode value, 0 or 3.
                newFragment = HomeFragment.newInstance(wordData.getProgressList(), 0);
                break;
            case 1:
                newFragment = HomeFragment.newInstance(wordData.getProgressList(), 3);
                break;
            case 2:
                // Non-empty lists are serialised to the shared custom file. The fragment receives
                // whatever writeObjectToFile returns, which stays null for an empty or missing
                // list. Favourites use mode 1, custom words mode 4 and mastered words mode 5.
                if (wordData.getWordList() != null && wordData.getWordList().size() > 0) {
                    file = Utility.writeObjectToFile(CUSTOM_FILE_NAME, this, wordData.getWordList());
                }
                newFragment = CustomFragment.newInstance(1, file);
                break;
            case 3:
                if (wordData.getWordList() != null && wordData.getWordList().size() > 0) {
                    file = Utility.writeObjectToFile(CUSTOM_FILE_NAME, this, wordData.getWordList());
                }
                newFragment = CustomFragment.newInstance(4, file);
                break;
            case 7:
                newFragment = CardListFragment.newInstance(wordData.getSampleWords());
                break;
            case 10:
                newFragment = SettingsFragment.newInstance();
                break;
            case 17:
                if (wordData.getMasteredWords() != null && wordData.getMasteredWords().size() > 0) {
                    file = Utility.writeObjectToFile(CUSTOM_FILE_NAME, this, wordData.getMasteredWords());
                }
                newFragment = CustomFragment.newInstance(5, file);
                break;
            default:
                newFragment = null;
                break;
        }
        return newFragment;
    }

    public void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Persists the config force-update flag, so checkAppVersion shows the blocking dialog on this
     * and later launches until the app version catches up.
     */
    private boolean isForceUpdate() {
        boolean forceUpdate = Utility.config.isFcupdate();
        if (forceUpdate) {
            Utility.logDebug(TAG, "force update is true, check to create dialog");
            Utility.setForceUpdate(this, true);
            return true;
        }
        return false;
    }

    /**
     * Soft update check, skipped while the force dialog is shown. On first run only the version is
     * stored. After that, a config version above mCurrentAppVersion shows dialog 114. For example,
     * a config value of 85 shows it, while 83 just stores 83.
     */
    private void checkNormalUpdate() {
        if (forceUpdateShown) return;
        int currentVersion = mCurrentAppVersion;
        int savedVersion = Utility.getVersion(this);
        int versionFromConfig = Utility.config.getFcupdateversion();
        Utility.logDebug(TAG, "checkForNormalUpdateDialog currentVersion "
                + currentVersion + ", savedVersion " + savedVersion + ", versionFromConfig " + versionFromConfig);
        if (savedVersion == 0) {
            Utility.setVersion(this, currentVersion);
        } else {
            if (currentVersion < versionFromConfig) {
                softUpdateShown = true;
                Utility.logDebug(TAG, "App needs update, create a dialog");
                Utility.showDialogIfActive(resumed, this,
                        fragmentManager, getString(R.string.update), getString(R.string.update_soft_text), getString(R.string.yes),
                        getString(R.string.no), 114);
            } else {
                Utility.setVersion(this, currentVersion);
            }
        }
    }

    /**
     * A stored force flag is cleared once the saved version is at most the current one and the
     * current one has reached the config version. For example, saved 83, current 83 and config 83
     * clear it, while config 84 keeps the flag and shows blocking dialog 103.
     */
    private void checkAppVersion() {
        int currentVersion = mCurrentAppVersion;
        int savedVersion = Utility.getVersion(this);
        int versionFromConfig = Utility.config.getFcupdateversion();
        Utility.logDebug(TAG, "currentVersion " + currentVersion + ", savedVersion "
                + savedVersion + ", versionFromConfig "
                + versionFromConfig + ", isFCUPdate " + Utility.isForceUpdate(this));
        if (savedVersion == 0) {
            Utility.setVersion(this, currentVersion);
        } else {
            if (Utility.isForceUpdate(this)) {
                // If both sides of this test hold, the app has already been updated past the
                // version that required it.
                if (savedVersion <= currentVersion && currentVersion >= versionFromConfig) {
                    Utility.setVersion(this, currentVersion);
                    Utility.setForceUpdate(this, false);
                    Utility.logDebug(TAG, "App has been updated, setForceUpdate false");
                } else {
                    Utility.logDebug(TAG, "setForceUpdate true versionFromConfig " + versionFromConfig);
                    Utility.setForceUpdate(this, true);
                    forceUpdateShown = true;
                    Utility.showDialog(this,
                            fragmentManager, getString(R.string.update), getString(R.string.update_text), getString(R.string.ok),
                            null, 103);
                }
            } else {
                Utility.setVersion(this, currentVersion);
            }
        }
    }

    /**
     * Dialog ids are the last argument given to showDialogIfActive or launchDialog. Each positive
     * button clears dialogShowing before acting.
     */
    @Override
    public void onPositiveClick(int dialogId) {
        dialogShowing = false;
        switch (dialogId) {
            case 100:
            case 102:
                if (Utility.isNetworkAvailable(this)) {
                    logEvent(R.string.firebase_event_rating_yes, "dialog");
                    // Counting a positive rating answer raises the stored count.
                    // showPendingDialogs stops offering rating dialogs once that count reaches 2.
                    Utility.incrementRatingYes(Utility.getPrefs(this));
                    Utility.openPlayStore(getApplicationContext());
                } else {
                    Utility.showNoInternetToast(this);
                }
                break;
            case 101:
                if (!Utility.config.isStopalltracking()) {
                    logEvent(R.string.firebase_event_exit_yes, "dialog");
                }
                exitApp();
                break;
            case 103:
                forceUpdateShown = false;
                logEvent(R.string.firebase_event_fc_update_ok, "dialog");
                Utility.openPlayStore(getApplicationContext());
                // After the force-update OK, the store is opened and the activity finishes, so the
                // outdated version cannot stay in use.
                exitApp();
                break;
            case 105:
                ((CustomFragment) fragmentManager.findFragmentByTag(Utility.getFragmentTag(3))).onPositiveClick(dialogId);
                break;
            case 108:
                logEvent(R.string.firebase_event_take_test_push_yes, "dialog");
                // Dialog 108 from update() loads words and progress, and that loader's result
                // starts the last test.
                getSupportLoaderManager().initLoader(LOADER_ID_TAKE_TEST_PUSH, null, this).forceLoad();
                break;
            case 109:
                logEvent(R.string.firebase_event_change_theme_push_yes, "dialog");
                setFragment(createFragment(10), 10);
                break;
            case 110:
                logEvent(R.string.firebase_event_sharing_yes, "dialog");
                Utility.shareApp(this);
                break;
            case 113:
                if (!Utility.config.isStopalltracking()) {
                    logEvent(R.string.firebase_event_sign_out_yes, "dialog");
                }
                showAuthDialog(5);
                break;
            case 114:
                softUpdateShown = false;
                logEvent(R.string.firebase_event_soft_update_yes, "dialog");
                Utility.openPlayStore(getApplicationContext());
                break;
            case 115:
                if (Utility.isNetworkAvailable(this)) {
                    logEvent(R.string.firebase_event_login_dialog_yes, "dialog");
                    showAuthDialog(1);
                } else {
                    Utility.showNoInternetToast(this);
                }
                break;
            case 116:
                Utility.launchUrl("https://www.paypal.me/sampledonor", this);
                break;
            case 121:
                if (!Utility.config.isStopalltracking()) {
                    logEvent(R.string.firebase_event_login_required_yes, "dialog");
                }
                showAuthDialog(10);
                break;
            case 126:
            case 127:
            case 129:
                // Declined, canceled and pro dialogs all retry the purchase through
                // processBilling, which checks readiness again.
                processBilling();
                break;
        }
    }

    @Override
    public void onNegativeClick(int dialogId) {
        dialogShowing = false;
        switch (dialogId) {
            case 100:
                // Choosing "done" on the rating dialog also raises the rating count, so it stops
                // the later rating prompts just as a positive answer would.
                Utility.incrementRatingYes(Utility.getPrefs(this));
                if (!Utility.config.isStopalltracking()) {
                    logEvent(R.string.firebase_event_rating_done, "dialog");
                }
                break;
            case 101:
                if (!Utility.config.isStopalltracking()) {
                    logEvent(R.string.firebase_event_exit_no, "dialog");
                }
                break;
            case 102:
                if (!Utility.config.isStopalltracking()) {
                    logEvent(R.string.firebase_event_rating_no, "dialog");
                }
                break;
            case 108:
                logEvent(R.string.firebase_event_take_test_push_no, "dialog");
                break;
            case 109:
                logEvent(R.string.firebase_event_change_theme_push_no, "dialog");
                break;
            case 110:
                logEvent(R.string.firebase_event_sharing_no, "dialog");
                break;
            case 114:
                softUpdateShown = false;
                logEvent(R.string.firebase_event_soft_update_no, "dialog");
                break;
            case 115:
                logEvent(R.string.firebase_event_login_dialog_no, "dialog");
                break;
        }
    }

    /**
     * Receives a word id from an AlertDialogFragment, such as the word-of-day dialog 119. The word
     * is marked viewed before its result screen opens.
     */
    @Override
    public void onPositiveWordClick(int wordId) {
        Utility.getDatabase(this).updateWordOfDay((long) wordId);
        openSearchResult(wordId, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        Utility.logDebug(TAG, "onResume Decipher");
        // Until remote config supplies a key, the activity waits in a setup state with the drawer
        // hidden.
        if (TextUtils.isEmpty(Utility.config.getDecipherKey())) {
            handleNoDecipherKey();
        } else {
            handleDecipherKey();
        }
    }

    /**
     * Called from onResume and from the config fetch callback when a key first appears. The cipher
     * is prepared even while paused, but the remaining steps need the activity to be resumed.
     */
    public void handleDecipherKey() {
        decipherKey = Utility.config.getDecipherKey();
        // initializes the cipher for the key
        Utility.getCipher(decipherKey);
        if (!resumed) return;
        boolean initDBInProgress = false;
        // If the database is missing, it is created by the init loader, whose result then starts
        // the home loader. Home is therefore not requested directly in that case.
        if (!Utility.isDbExist(this)) {
            initDBInProgress = true;
            Utility.logDebug(TAG, "handleDecipherkeyPresent initLoader + DB don't exist");
            startLoader(LOADER_ID_INIT_DB);
        } else {
            Utility.logDebug(TAG, "handleDecipherkeyPresent DB exist, initDBInProgress " + initDBInProgress);
        }
        // The observer and the config listener are added on each resume, before the launch extras
        // raise the observer, and removed again in onPause.
        NotificationObserver.getInstance().addObserver(this);
        if (!Utility.config.isDisabledbconfig()) {
            ConfigListener.getInstance(this).addListener();
            Utility.logDebug(TAG, "fb config listener added");
        }
        // Initial navigation runs only while no fragment has been shown yet and no force update
        // blocks the app.
        if (currentFragmentType == -1 && !forceUpdateShown) {
            if (Utility.isDbExist(this) && !initDBInProgress) {
                if (this.getIntent().getBooleanExtra(TAB_TAG, false)) {
                    setFragment(createFragment(10), 10);
                    setTitle(R.string.settings);
                } else {
                    Utility.logDebug(TAG, "before fetch progress Decipher");
                    startLoader(LOADER_ID_GET_HOME_DATA);
                }
                // Intent extras such as a push's word_of_day or test are handled only on the first
                // resume after onCreate.
                if (configReady) {
                    onNewIntent(getIntent());
                }
            }
            // check if dialogs are pending to show
            showPendingDialogs();
        }
        // Reverses the setup state left by handleNoDecipherKey: the drawer is shown again and the
        // connectivity receiver is unregistered.
        navigationDrawer.setDrawerVisibility(View.VISIBLE);
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(networkReceiver);
        }
        // Removes any AlertDialogFragment left under the "dialog_fragment" tag, the tag that
        // showWordOfDayDialog also uses, unless it is the blocking force-update dialog.
        Fragment alertDialog = fragmentManager.findFragmentByTag("dialog_fragment");
        if (alertDialog != null && alertDialog instanceof AlertDialogFragment && !forceUpdateShown) {
            ((AlertDialogFragment) alertDialog).dismiss();
            Utility.logDebug(TAG, "Dechiper dismiss dialogFragment ");
        }
        Utility.updateWordSuggestionNotification(this);
        // A new BillingManager is built on every call. Readiness is reported later through
        // onBillingClientSetupFinished.
        mBillingManager = new BillingManager(this, this);
    }

    @Override
    public void onBillingClientSetupFinished() {
        Utility.logError(IAP_TAG, "onBillingClientSetupFinished");
        // Only response code 0 marks billing as ready and requests details for the single in-app
        // product "remove_ads".
        if (mBillingManager.getBillingClientResponseCode() == 0) {
            billingReady = true;
            List<String> skuList = new ArrayList<>();
            skuList.add("remove_ads");
            mBillingManager.querySkuDetailsAsync("inapp", skuList);
        }
    }

    @Override
    public void onSkuDetailsLoaded(SkuDetails skuDetails) {
        // The title is stored as appName. showPendingDialogs offers the pro dialog
        // 129 only once that value is non-empty.
        this.productDetails = skuDetails;
        ((MyApplication) this.getApplication()).appName = skuDetails.getTitle();
    }

    @Override
    public void onConsumeFinished(String token, int responseCode) {
        Utility.logError(IAP_TAG, "onConsumeResponse " + responseCode + ", consume success ");
        // Consuming the item reverses the premium flags and reapplies the theme, but only when ads
        // are currently off.
        if (!Utility.shouldShowAds(this)) {
            Utility.setPremiumUser(this, false);
            Utility.setNotConfigured(this, false);
            Utility.changeTheme(this, null, false);
        }
    }

    public void processBilling() {
        Utility.logError(IAP_TAG, "processBilling, billing dialog shown, initiated");
        // The purchase flow needs billing ready, network, and the details from onSkuDetailsLoaded;
        // otherwise a wait toast is shown.
        if (isBillingRead() && Utility.isNetworkAvailable(this)) {
            mBillingManager.initiatePurchaseFlow(productDetails);
        } else {
            Utility.showToast(this, getString(R.string.please_wait_billing_client_not_ready));
        }
    }

    public boolean isBillingRead() {
        return billingReady;
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Utility.logError(IAP_TAG, "onPurchasesUpdated purchases = " + (purchases == null ? "null" : purchases.size()));
        if (purchases == null || purchases.size() == 0) {
            Utility.logError(IAP_TAG, "no purchases, remove premium features??");
            return;
        }
        for (Purchase purchase : purchases) {
            if ("remove_ads".equals(purchase.getSku())) {
                if (purchase.isAcknowledged()) {
                    handlePurchase(purchase);
                } else {
                    mBillingManager.acknowledgePurchase(purchase);
                }
                break;
            }
        }
    }

    @Override
    public void handlePurchase(Purchase boughtItems) {
        this.purchase = boughtItems;
        Utility.logError(IAP_TAG, "::handlePurchase " + Utility.shouldShowAds(this));
        if (Utility.shouldShowAds(this)) {
            Utility.setPremiumUser(this, true);
            Utility.setNotConfigured(this, true);
            try {
                DatabaseReference db = FirebaseDatabase.getInstance().getReference();
                if (db != null) {
                    // Dots in the order id are replaced with underscores before it is used as a
                    // child key under "www_user_payments".
                    String userKey = boughtItems.getOrderId().replace(".", "_");
                    db.child("www_user_payments").child(userKey).setValue((Object) boughtItems.getOriginalJson());
                }
            } catch (Throwable t) {
                Utility.logError(TAG, "handlePurchase " + t.getMessage());
            }
            Utility.showToast(this, getString(R.string.applying_purchase));
            Utility.changeTheme(this, null, false);
        }
    }

    @Override
    public void onPreOwnedItem() {
        // A pre-owned item restores premium in the same way as a new purchase, but without writing
        // a record.
        if (Utility.shouldShowAds(this)) {
            Utility.logError(IAP_TAG, "::onPreOwnedItem "
            );
            Utility.setPremiumUser(this, true);
            Utility.setNotConfigured(this, true);
            Utility.showToast(this, getString(R.string.restoring_purchase));
            Utility.changeTheme(this, null, false);
        }
    }

    @Override
    public void onPurchaseCanceled() {
        // Canceled and declined purchases each lead to a retry dialog, 127 or 126, whose positive
        // button calls processBilling.
        launchDialog(127);
    }

    @Override
    public void onPurchaseDeclined(int declineReason) {
        launchDialog(126);
    }

    public void showAccountDialog() {
        Utility.showProDialog(this, fragmentManager, true);
    }

    /**
     * Setup state while config has no key. With network, a non-cancelable spinner stays up until
     * setup finishes. Without network, dialog 117 is shown and a connectivity receiver is
     * registered once, which re-runs initFirebase when a connection appears.
     */
    private void handleNoDecipherKey() {
        if (!resumed) {
            finish();
        }
        navigationDrawer.setDrawerVisibility(View.GONE);
        if (Utility.isNetworkAvailable(this)) {
            showProgress(R.string.progress_title_setup);
        } else {
            Utility.showDialogIfActive(resumed, this, getSupportFragmentManager(),
                    getString(R.string.turn_on_internet_title),
                    getString(R.string.turn_on_internet_body), null, null,
                    117);
            if (!receiverRegistered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                networkReceiver = new NetworkChangeReceiver();
                registerReceiver(networkReceiver, intentFilter);
                receiverRegistered = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utility.logDebug(TAG, "onPause config");
        // Clearing configReady here means later resumes no longer replay intent extras or pending
        // dialogs.
        resumed = false;
        configReady = false;
        // Collapses an open search view before the activity leaves the foreground.
        onDrawerStateChanged();
        NotificationObserver.getInstance().deleteObserver(this);
        if (!Utility.config.isDisabledbconfig()) {
            ConfigListener.getInstance(this).removeListener();
        }
    }

    /**
     * Called after each successful config fetch. A missing config object restarts the activity
     * with the current theme and returns.
     */
    public void onConfigChange() {
        if (Utility.config == null) {
            NullPointerException exception = new NullPointerException("onConfigChange Utility.config == null");
            Utility.reportException(exception, TAG, "onConfigChange " + exception.getMessage());
            Utility.logError(TAG, exception.getMessage());
            Utility.changeTheme(this, Utility.getCurrentTheme(this), false);
            return;
        }
        Utility.logDebug(TAG, "onConfigChange");
        Utility.saveShortUrl(this, Utility.config.getShortUrl());

        if (resumed) {
            // While resumed, the checks run in order: force update, then soft update, then a
            // forced theme. The theme change waits until neither update dialog nor a pending
            // dialog is showing.
            if (isForceUpdate() && !forceUpdateShown) {
                checkAppVersion();
            }
            checkNormalUpdate();

            if (shouldChangeTheme() && !forceUpdateShown && !softUpdateShown && !dialogShowing) {
                Utility.showToast(this, getString(R.string.force_theme_restart));
                Utility.changeTheme(this, Utility.config.getForcedthemecolor(), false);
            }
            Utility.logDebug(TAG, "config isSearchable " + Utility.config.isSearchenable());
            // Whether search is enabled must match the inflated menu. The search words are loaded
            // if missing, or the menu is rebuilt when the item shown is the wrong one.
            if (Utility.config.isSearchenable()) {
                if (wordData != null && wordData.getSearchWordList() == null) {
                    startLoader(LOADER_ID_GET_SEARCH_WORDS);
                    hideProgress();
                } else if (searchMenuItem != null && searchMenuItem.getItemId() == R.id.action_search_gone) {
                    invalidateOptionsMenu();
                }
            } else if (searchMenuItem != null && searchMenuItem.getItemId() == R.id.action_search) {
                invalidateOptionsMenu();
            }
            Fragment visibleFragment = fragmentManager.findFragmentByTag(Utility.getFragmentTag(currentFragmentType));
            if (visibleFragment != null) {
                // An open settings screen is refreshed so it shows the new config values.
                if (visibleFragment instanceof SettingsFragment) {
                    SettingsFragment.refreshAll((SettingsFragment) visibleFragment);
                }
            }

        } else {
            //even when activity is not in resumed state update the theme
            shouldChangeTheme();
            // While paused, only the persisted side effects run: the forced theme and the
            // force-update flag are saved for the next resume.
            isForceUpdate();
        }
    }

    /**
     * Saves the forced theme as a side effect and returns true only when config forces a theme
     * whose name differs from the stored one, ignoring case.
     */
    private boolean shouldChangeTheme() {
        Utility.logDebug(TAG, "changeTheme " + Utility.config.isForcedtheme()
                + ", new theme " + Utility.config.getForcedthemecolor());
        if (Utility.config.isForcedtheme() && !Utility.getPrefs(this).getString("theme", "blue").equalsIgnoreCase(Utility.config.getForcedthemecolor())) {
            Utility.saveTheme(this, Utility.config.getForcedthemecolor());
            return true;
        }
        return false;
    }

    /**
     * Each non-null extra key is handled independently. "word_of_day" picks a word in the
     * background, "test" raises the observer that leads to update(), and "theme" offers the
     * settings screen with dialog 109. "launch" and "practice" need no action.
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            if (intent == null || intent.getExtras() == null) return;
            for (String key : intent.getExtras().keySet()) {
                if (intent.getExtras().get(key) != null) {
                    Utility.logDebug(TAG, "checkIntentExtras Key: " + key + " Value: " + intent.getExtras().get(key).toString());
                    switch (key) {
                        case "word_of_day":
                            handleWordOfDay();
                            break;
                        case "test":
                            NotificationObserver.getInstance().raise();
                            break;
                        case "theme":
                            if (Utility.isThemeChangedOnce(this)) {
                                Utility.showDialogIfActive(resumed, this, fragmentManager,
                                        getString(R.string.star_words_title), getString(R.string.push_theme_text),
                                        getString(R.string.yes), getString(R.string.no),
                                        109);
                            }
                            break;

                        case "launch":
                        case "practice":
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Utility.reportException(e, TAG, "Exception during checkIntentExtras");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // resumed is cleared before the state is saved, so no later fragment commit or dialog runs
        // after this point.
        resumed = false;
        outState.putInt("current_position", currentFragmentType);
        if (wordData != null) {
            outState.putParcelableArrayList("progressdb", wordData.getProgressList());
        }
        super.onSaveInstanceState(outState);
        Utility.logDebug(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the screen type and rebuilds wordData around the saved progress list.
            // configReady is cleared so the restored activity does not replay launch extras or
            // pending dialogs.
            currentFragmentType = savedInstanceState.getInt("current_position", -1);
            wordData = new HomeAsyncLoader.HomeData();
            wordData.setProgressList(savedInstanceState.getParcelableArrayList("progressdb"));
        }
        configReady = false;
        Utility.logDebug(TAG, "onRestoreInstanceState");
    }

    @Override
    public android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
        Utility.logDebug(TAG, "onCreateLoader id " + id);
        database = Utility.getDatabase(this);
        return new HomeAsyncLoader(this.getApplicationContext(), database);
    }

    public void handleLoadFinished(android.support.v4.content.Loader<HomeAsyncLoader.HomeData> loader, HomeAsyncLoader.HomeData data) {
        // Results arriving after pause or during finish are dropped. The loader keeps its result,
        // and a later initLoader with the same id can deliver it again.
        if (!resumed || isFinishing()) return;
        boolean dbExist = Utility.isDbExist(this);
        switch (loader.getId()) {
            case LOADER_ID_INIT_DB:
                // After database creation, the main thread waits 500 ms if the database file is
                // not yet present. Resetting the type to -1 then lets the home result be treated
                // as the first screen.
                if (!dbExist) {
                    Utility.logDebug(TAG, "onLoadFinished " + loader.getId() + ", sleeping since DB don't exist ");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Utility.reportException(e, TAG, "Exception during sleep after onLoaderFinished for id = 1");
                    }
                }
                currentFragmentType = -1;
                startLoader(LOADER_ID_GET_HOME_DATA);
                return;
            case LOADER_ID_GET_CUSTOM_WORDS:
                // The home and favourites loaders are destroyed so a slower result from them
                // cannot replace the custom screen.
                stopLoader(LOADER_ID_GET_HOME_DATA);
                stopLoader(LOADER_ID_GET_FAVORITE_WORDS);
                if (data != null) {
                    if (wordData != null) {
                        wordData.setWordList(data.getWordList());
                    } else {
                        wordData = data;
                    }
                    createFragmentHandler(createFragment(3),
                            3).sendEmptyMessage(0);
                    setTitle(R.string.custom_words_title);
                }
                break;
            case LOADER_ID_GET_FAVORITE_WORDS:
                stopLoader(LOADER_ID_GET_HOME_DATA);
                stopLoader(LOADER_ID_GET_CUSTOM_WORDS);
                if (data != null) {
                    favLoadCount = 0;
                    if (wordData != null) {
                        wordData.setWordList(data.getWordList());
                    } else {
                        wordData = data;
                    }
                    createFragmentHandler(createFragment(2),
                            2).sendEmptyMessage(0);
                    setTitle(R.string.star_words_title);
                } else {
                    stopLoader(LOADER_ID_GET_FAVORITE_WORDS);
                    Utility.logError(TAG, "decipher LOADER_ID_GET_FAVORITE_WORDS, data " + data
                            + ", favLoaderCount " + favLoadCount);
                    // A null result retries the favourites loader twice: the count goes 0 to 1 to
                    // 2, and the third failure stops retrying.
                    if (favLoadCount < 2) {
                        favLoadCount++;
                        getSupportLoaderManager().initLoader(LOADER_ID_GET_FAVORITE_WORDS, null, this).forceLoad();
                    }
                }
                break;
            case LOADER_ID_GET_HOME_DATA:
                // Empty home data is retried twice. The third failure restarts the activity by
                // reapplying the current theme.
                if (data == null || data.getProgressList() == null || data.getProgressList().size() <= 0) {
                    stopLoader(LOADER_ID_GET_HOME_DATA);
                    if (holderLoadCount < 2) {
                        holderLoadCount++;
                        getSupportLoaderManager().initLoader(LOADER_ID_GET_HOME_DATA, null, this).forceLoad();
                    } else {
                        Utility.logError(TAG, "decipher holder is null, restarting the app");
                        Utility.changeTheme(this, Utility.getCurrentTheme(this), false);
                    }
                    break;
                }
                holderLoadCount = 0;
                if (wordData == null) {
                    wordData = data;
                } else {
                    wordData.setProgressList(data.getProgressList());
                }
                // Once home data exists, the search word list is loaded if search is enabled and
                // it is still missing.
                if (Utility.config.isSearchenable() && wordData.getSearchWordList() == null) {
                    startLoader(LOADER_ID_GET_SEARCH_WORDS);
                } else if (searchMenuItem != null && searchMenuItem.getItemId() == R.id.action_search_gone) {
                    invalidateOptionsMenu();
                }
                stopLoader(LOADER_ID_GET_FAVORITE_WORDS);
                stopLoader(LOADER_ID_GET_CUSTOM_WORDS);
                createFragmentHandler(createFragment(0),
                        0).sendEmptyMessage(0);
                setTitle(R.string.app_name);
                // For ad-free users, the hide-ads loader is started; its result only destroys the
                // loader again.
                if (Utility.isAdFree(this)) {
                    startLoader(LOADER_ID_HIDE_ADS);
                }
                break;
            case LOADER_ID_HIDE_ADS:
                stopLoader(LOADER_ID_HIDE_ADS);
                break;
            case LOADER_ID_GET_SEARCH_WORDS:
                // Search words are applied only if search is still enabled when they arrive.
                // Otherwise the menu falls back to the hidden-search variant.
                if (data != null && data.getSearchWordList() != null && Utility.config.isSearchenable()) {
                    if (wordData != null) {
                        wordData.setSearchWordList(data.getSearchWordList());
                    } else {
                        wordData = data;
                    }
                    if (searchMenuItem != null && searchMenuItem.getItemId() == R.id.action_search_gone) {
                        invalidateOptionsMenu();
                    }
                    try {
                        // A suggestions adapter over all search words is attached here. The search
                        // view's text listener later swaps filtered cursors into it.
                        searchAdapter = new SearchCursorAdapter(this,
                                Utility.getSearchCursor(wordData.getSearchWordList(), null), 0);
                        searchView.setSuggestionsAdapter(searchAdapter);
                    } catch (Exception e) {
                        Utility.logError(TAG, e.getMessage());
                        Utility.reportException(e, TAG, "Exception during onLoaderFinish LOADER_ID_GET_SEARCH_WORDS");
                    }
                    showSearchTutorial();
                } else {
                    if (searchMenuItem != null && searchMenuItem.getItemId() == R.id.action_search) {
                        invalidateOptionsMenu();
                    }
                }
                break;
            case LOADER_ID_GET_TEST_LEVELS:
                setTitle(R.string.app_name);
                if (wordData == null) {
                    wordData = data;
                } else {
                    wordData.setProgressList(data.getProgressList());
                }
                createFragmentHandler(createFragment(1),
                        1).sendEmptyMessage(0);
                break;

            case LOADER_ID_TAKE_TEST_PUSH:
                stopLoader(LOADER_ID_TAKE_TEST_PUSH);
                // Builds questions from the loaded words and reopens the last test. The stored
                // last level has the form "type#level", so "2#5" means type 2, level 5. That pair
                // is looked up in the progress list, and no test starts if no holder matches.
                // Parse or lookup errors are only reported.
                List<Question> questionList = Utility.createQuestions(data.getWordList(),
                        this);
                try {
                    String lastTest = Utility.getLastLevel(this);
                    if (lastTest != null && data.getProgressList() != null) {
                        String details[] = lastTest.split("#");
                        int type = Integer.parseInt(details[0]);
                        int level = Integer.parseInt(details[1]);
                        ProgressCounter progressCounter = new ProgressCounter(data.getProgressList());
                        ProgressHolder holder = progressCounter.findProgress(type, level);
                        if (holder != null) {
                            Intent intent = ActivityTest.createIntent(this, level, type,
                                    holder.getProgressId(), holder.getMaxScore(),
                                    questionList);
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_on_from_right, R.anim.activity_off_to_left);
                        }
                    }
                } catch (Exception e) {
                    Utility.reportException(e, TAG, "Exception onLoadFinished LOADER_ID_TAKE_TEST_PUSH");
                }
                break;

            case LOADER_ID_GET_MASTERED_NAV:
                // Only the first delivery is used: the loader is destroyed and the card list is
                // built from the sample words.
                stopLoader(LOADER_ID_GET_MASTERED_NAV);
                if (data != null && data.getSampleWords() != null) {
                    if (wordData != null) {
                        wordData.setSampleWords(data.getSampleWords());
                    } else {
                        wordData = data;
                    }
                    createFragmentHandler(createFragment(7), 7).sendEmptyMessage(0);
                    setTitle(R.string.drawer_item7);
                }
                break;

            // Ids 12, 13 and 14 share one handler and all lead to the mastered list (type 17). All
            // three are destroyed first. On a null result only the loader that reported is
            // retried, at most twice.
            case 12:
            case 13:
            case 14:
                stopLoader(12);
                stopLoader(13);
                stopLoader(14);
                if (data != null && data.getMasteredWords() != null) {
                    masteredLoadCount = 0;
                    if (wordData != null) {
                        wordData.setMasteredWords(data.getMasteredWords());
                    } else {
                        wordData = data;
                    }
                    createFragmentHandler(
                            createFragment(17),
                            17).sendEmptyMessage(0);
                    setTitle(R.string.drawer_item7);
                } else {
                    int loaderID = loader.getId();
                    stopLoader(loaderID);
                    Utility.logError(TAG, "decipher LOADER_ID_GET_MASTERED " + loader.getId()
                            + ", data " + data + ", masterWordsLoadCount " + masteredLoadCount);
                    if (masteredLoadCount < 2) {
                        masteredLoadCount++;
                        getSupportLoaderManager().initLoader(loaderID, null, this).forceLoad();
                    }
                }
                break;
            default:
                break;
        }
        // The spinner started by startLoader is closed after every handled result. The init-db
        // path returns early because it has just started another loader.
        hideProgress();
    }

    /**
     * initLoader reuses an existing loader with the same id, which is why several callers destroy
     * the loader first when they need fresh data.
     */
    public void startLoader(int id) {
        showProgress(R.string.progress_title_setup);
        getSupportLoaderManager().initLoader(id, null, this).forceLoad();
    }

    public void stopLoader(int id) {
        getSupportLoaderManager().destroyLoader(id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utility.logDebug(TAG, "onActivityResult requestCode " + requestCode + ", resultCode " + resultCode);
        // Cancelled results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                    processBilling();
                    break;
                case ACTIVITY_CODE_SPEECH:
                case ACTIVITY_CODE_STAR:
                    // If favourites are on screen, the cached list file is deleted and the loader
                    // restarted, so star changes made in the opened screen appear.
                    if (currentFragmentType == 2) {
                        Utility.deleteFile(getApplicationContext().getFilesDir()
                                .getAbsolutePath() + "/" + CUSTOM_FILE_NAME);
                        try {
                            stopLoader(LOADER_ID_GET_FAVORITE_WORDS);
                            getSupportLoaderManager().restartLoader(LOADER_ID_GET_FAVORITE_WORDS, null, this).forceLoad();
                        } catch (Exception e) {
                            Utility.reportException(e, TAG, "onActivityResult ACTIVITY_CODE_STAR LOADER_ID_GET_FAVORITE_WORDS");
                        }
                    }
                    break;
                case ACTIVITY_CODE_RECOGNITION_SPEECH:
                    List<String> speakResult = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // With several recognition candidates the user picks one from a dialog. A
                    // single candidate is placed in the search view after 500 ms without
                    // submitting it.
                    if (speakResult == null || speakResult.size() <= 0 || searchView == null) return;
                    Utility.logDebug(TAG, "speakResult " + speakResult.get(0) + ", size " + speakResult.size());
                    if (speakResult.size() > 1) {
                        showSpeechResults(speakResult);
                        return;
                    }
                    final List<String> results = speakResult;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (resumed) {
                                searchView.onActionViewExpanded();
                                searchView.setQuery(results.get(0), false);
                            }
                        }
                    }, 500);
                    break;
            }
        }
    }

    /**
     * Only one speech choice dialog exists at a time; a previous one is dismissed first.
     */
    private void showSpeechResults(List<String> speakResult) {
        if (speechDialog != null) {
            speechDialog.dismiss();
        }
        speechDialog = new Dialog(this);
        speechDialog.setTitle(getString(R.string.choose_title));
        speechDialog.setContentView(R.layout.speak_dialog);
        SearchCursorAdapter adapter = new SearchCursorAdapter(this, Utility.getSpeakCursor(speakResult), 0);
        ListView lv = (ListView) speechDialog.findViewById(R.id.listView);
        lv.setAdapter(adapter);
        speechDialog.show();
    }

    /**
     * Closes the speech choice dialog and submits the word as a search query.
     */
    public void setSearchQuery(String word) {
        if (speechDialog != null) {
            speechDialog.dismiss();
        }
        searchView.onActionViewExpanded();
        searchView.setQuery(word, true);//start search
    }

    private void showSearchTutorial() {
        // The search tutorial overlay is shown at most once, and tapping it hides it.
        if (Utility.isFirstSearchTut(this)) {
            Utility.markSearchTutShown(this);
            final RelativeLayout tutLayout = (RelativeLayout) this.findViewById(R.id.tutSearch);
            tutLayout.setVisibility(View.VISIBLE);
            tutLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tutLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // The inflated menu depends on search being enabled and its word list being loaded.
            // searchMenuItem's id records which menu was used, and later code compares it to
            // decide whether to rebuild the menu.
            if (wordData == null || wordData.getSearchWordList() == null || !Utility.config.isSearchenable()) {
                this.getMenuInflater().inflate(R.menu.menu_search_gone, menu);
                searchMenuItem = menu.findItem(R.id.action_search_gone);

            } else if (Utility.config.isSearchenable()) {
                this.getMenuInflater().inflate(R.menu.menu_search, menu);
                searchMenuItem = menu.findItem(R.id.action_search);
            }
            searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setQueryHint(getString(R.string.search_hint));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Cursor cursor = searchWords(query);
                    // A submit opens the word directly only when exactly one suggestion matches
                    // and its "SearchWordid" is positive; otherwise the query stays in the search
                    // view.
                    if (cursor != null && cursor.getCount() == 1) {
                        try {
                            cursor.moveToFirst();
                            int wordId = cursor.getInt(cursor.getColumnIndex("SearchWordid"));
                            if (wordId > 0) {
                                cursor.close();
                                openSearchResult(wordId, true);
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utility.logError(TAG, e.getMessage());
                            Utility.reportException(e, TAG, "Exception in onQueryTextSubmit " + cursor.getCount());
                        }
                        cursor.close();
                    } else if (cursor != null) {
                        cursor.close();
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    if (searchView.isIconified()) {
                        searchView.onActionViewExpanded();
                    }
                    // Each text change places the filtered cursor into the shared suggestions
                    // adapter. A query with no match keeps the previous suggestions.
                    Cursor cursor = searchWords(query);
                    if (cursor != null && cursor.getCount() > 0) {
                        if (searchView.getSuggestionsAdapter() == null) {
                            searchView.setSuggestionsAdapter(searchAdapter);
                        }
                        cursor.moveToFirst();
                        searchAdapter.changeCursor(cursor);
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_speak) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            this.startActivityForResult(intent, ACTIVITY_CODE_RECOGNITION_SPEECH);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Filters the loaded search words by the query. Returns null if building the cursor throws,
     * for example when no word list is loaded yet.
     */
    private Cursor searchWords(String query) {
        MatrixCursor cursor = null;
        try {
            cursor = Utility.getSearchCursor(wordData.getSearchWordList(), query);
        } catch (Exception e) {
            Utility.logError(TAG, e.getMessage());
            Utility.reportException(e, TAG, "Exception during populateAdapter");
        }
        return cursor;
    }

    /**
     * Loads the entry on the calling thread and logs how long that took. It collapses the search
     * and keyboard and opens the result screen for ACTIVITY_CODE_STAR. A missing entry opens
     * nothing.
     */
    public void openSearchResult(int wordId, boolean sendEvent) {
        long time = System.currentTimeMillis();
        Utility.logDebug(TAG, "start time " + time);
        WordEntry entry = Utility.getDatabase(this).getWord(wordId);
        Utility.logDebug(TAG, "time taken " + (System.currentTimeMillis() - time));
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
        }
        if (searchView != null) {
            searchView.onActionViewCollapsed();
        }
        Utility.hideKeyboard(this, getCurrentFocus());
        if (entry != null) {
            Intent intent = SearchResultActivity.createIntent(this, entry, sendEvent);
            this.startActivityForResult(intent, ACTIVITY_CODE_STAR);
            this.overridePendingTransition(R.anim.activity_on_from_right, R.anim.activity_off_to_left);
        }
    }

    public void refreshDrawer() {
        if (navigationDrawer != null) {
            navigationDrawer.getAdapter().toggleSignLabel();
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on back collapses search and opens the drawer instead of navigating.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onDrawerStateChanged();
            navigationDrawer.openDrawer();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onDrawerStateChanged() {
        if (Utility.config.isSearchenable() && searchView != null && !searchView.isIconified()) {
            searchView.onActionViewCollapsed();
            Utility.hideKeyboard(this, getCurrentFocus());
        }
    }

    /**
     * The returned Handler runs setFragment on a later main-thread message instead of inside the
     * loader callback that posts to it.
     */
    private Handler createFragmentHandler(final Fragment fragment, final int fragtype) {
        return new Handler(getApplicationContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                setFragment(fragment, fragtype);
            }
        };
    }

    /**
     * Reuses one non-cancelable spinner. A title of -1 keeps the previous title. Nothing is shown
     * while paused, and during finishing the dialog is dismissed instead.
     */
    public void showProgress(int title) {
        if (!resumed) return;
        Utility.logDebug(TAG, "showProgressBar Decipher");
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        if (title != -1) progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        if (!isFinishing()) {
            progressDialog.show();
        } else {
            hideProgress();
        }
    }

    public void hideProgress() {
        Utility.logDebug(TAG, "hideProgressBar Decipher");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Dropping the reference makes the next showProgress build a new dialog.
        progressDialog = null;
    }

    /**
     * Registered only while setup waits for network. Any Wi-Fi or mobile connection re-runs
     * initFirebase, whose successful fetch leads to handleDecipherKey and unregistration.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            try {
                if ((wifi != null && wifi.isConnectedOrConnecting())
                        || (mobile != null && mobile.isConnectedOrConnecting())) {
                    Utility.logDebug(TAG, "initDecipher onReceive wifi ");
                    initFirebase();
                }
            } catch (Exception e) {
                Utility.logError(TAG, "error in onReceive " + e.getMessage());
            }
        }
    }

    /**
     * Closes the shared database before finishing.
     */
    private void exitApp() {
        releaseResources();
        finish();
    }

    public static void releaseResources() {
        Utility.closeDatabase();
    }

    private void showPendingDialogs() {
        // No pending dialog appears over an update dialog or outside the first resume after
        // onCreate.
        if (forceUpdateShown || softUpdateShown || !configReady) return;
        // A config custom message is shown when it is enabled and non-empty, and either differs
        // from the last one shown or is marked always. It must also target every version (-1) or
        // this exact version. It then takes the place of all other prompts.
        if (Utility.config.isShowcustommessage() && !TextUtils.isEmpty(Utility.config.getCustommessage())
                && (!Utility.config.getCustommessage().equalsIgnoreCase(Utility.getLastShownMessage(this)) || Utility.config.isShowcustommessagealways()) &&
                ((Utility.config.getCustommessagetargetversion() == -1) ||
                        (Utility.config.getCustommessagetargetversion() == mCurrentAppVersion))) {
            Utility.logDebug(TAG, Utility.config.getCustommessagetitle() + ", custom message "
                    + Utility.config.getCustommessage());
            Utility.saveLastShownMessage(this, Utility.config.getCustommessage());
            Utility.showDialogIfActive(resumed, this, fragmentManager,
                    TextUtils.isEmpty(Utility.config.getCustommessagetitle()) ?
                            getString(R.string.custom_message_dialog_title) : Utility.config.getCustommessagetitle(),
                    Utility.config.getCustommessage(), getString(R.string.ok), null, 118);
            dialogShowing = true;
            return;
        }
        // Prompts by launch count. Even counts: every third launch asks a signed-out user to log
        // in, otherwise the pro offer is shown if ads are on and billing details exist, otherwise
        // multiples of 3 share, otherwise rating. Odd counts: multiples of 3 share, otherwise
        // donation if enabled, otherwise rating. For example, 4 gives the pro offer or rating, 9
        // gives share, and 1 gives nothing.
        int launches = Utility.getLaunches(Utility.getPrefs(this));
        if (launches > 1) {
            if (launches % FREQUENCY_OF_LAUNCH == 0) {

                boolean showAds = Utility.shouldShowAds(this);

                Utility.logDebug(TAG, "checkForRatingDialog launches " + launches
                        + ", FREQUENCY_OF_LAUNCH showAds " + showAds + ", isBillingRead() " + isBillingRead());
                if (launches % 3 == 0 && FirebaseAuth.getInstance().getCurrentUser() == null) {
                    launchDialog(115);
                } else if (showAds && !TextUtils.isEmpty(((MyApplication) getApplication()).appName) && Utility.config.isBillingEnabled()) {
                    launchDialog(129);
                } else if (launches % FREQUENCY_OF_PLAY_STORE_SHARE == 0) {
                    launchDialog(110);
                } else {
                    // A rating count of 0 shows dialog 102 with "no", 1 shows dialog 100 with
                    // "done", and 2 or more shows nothing.
                    if (Utility.getRatingYes(Utility.getPrefs(this)) < 2) {
                        if (Utility.getRatingYes(Utility.getPrefs(this)) == 1) {
                            launchDialog(100);
                        } else {
                            launchDialog(102);
                        }
                    }
                }
            } else if (launches % FREQUENCY_OF_PLAY_STORE_SHARE == 0) {
                launchDialog(110);
            } else if (Utility.config.isDonation()) {
                launchDialog(116);

            } else {
                if (Utility.getRatingYes(Utility.getPrefs(this)) < 2) {
                    if (Utility.getRatingYes(Utility.getPrefs(this)) == 1) {
                        launchDialog(100);
                    } else {
                        launchDialog(102);
                    }
                }
            }
        }

    }

    /**
     * Shows the dialog 1.5 s later, and only if the activity is still resumed then. The dialog id
     * doubles as the callback id, so onPositiveClick and onNegativeClick receive it.
     */
    private void launchDialog(final int dialogId) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!resumed) {
                        return;
                    }
                    Utility.logDebug(TAG, "launchDialog show id " + dialogId);
                    dialogShowing = true;
                    switch (dialogId) {
                        case 100:
                            Utility.showDialogIfActive(resumed, ActivityHome.this, fragmentManager,
                                    getString(R.string.rate), getString(R.string.rate_app_message),
                                    getString(R.string.yes), getString(R.string.done), dialogId);
                            break;
                        case 102:
                            Utility.showDialogIfActive(resumed, ActivityHome.this, fragmentManager,
                                    getString(R.string.rate), getString(R.string.rate_app_message),
                                    getString(R.string.yes), getString(R.string.no), dialogId);
                            break;
                        case 110:
                            Utility.showDialogIfActive(resumed, ActivityHome.this, fragmentManager,
                                    getString(R.string.share_title), getString(R.string.share_button),
                                    getString(R.string.yes), getString(R.string.no), dialogId);
                            break;
                        case 129:
                            Utility.showProDialog(ActivityHome.this, fragmentManager, false);
                            break;
                        case 115:
                            Utility.showDialogIfActive(resumed, ActivityHome.this, fragmentManager,
                                    getString(R.string.login), getString(R.string.login_dialog),
                                    getString(R.string.yes), getString(R.string.no), dialogId);
                            break;
                        case 127:
                            Utility.showDialogIfActive(resumed, ActivityHome.this, fragmentManager,
                                    getString(R.string.purchase_cancel),
                                    getString(R.string.purchase_cancel_try_again), getString(R.string.yes),
                                    getString(R.string.no), 127);
                            break;
                        case 126:
                            Utility.showDialogIfActive(resumed, ActivityHome.this, fragmentManager,
                                    getString(R.string.purchase_declined),
                                    getString(R.string.card_declined), getString(R.string.yes),
                                    getString(R.string.no), 126);
                            break;
                        case 116:
                            // The donation text from config, when non-empty, replaces the built-in
                            // text.
                            String donateText = getString(R.string.donate_text);
                            if (!TextUtils.isEmpty(Utility.config.getDonatetext())) {
                                donateText = Utility.config.getDonatetext();
                            }
                            Utility.showDialogIfActive(resumed, ActivityHome.this,
                                    fragmentManager, getString(R.string.donation_title), donateText, getString(R.string.yes),
                                    getString(R.string.no), dialogId);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1500);
    }

    private void handleWordOfDay() {
        // The word of the day needs the key, so a push arriving before setup is dropped.
        if (TextUtils.isEmpty(decipherKey)) {
            Utility.logError(TAG, "handleWordOfDay decipher key is null");
            return;
        }
        logFirebaseEvent(R.string.firebase_event_daily_reminder);
        try {
            // Words are read and chosen off the main thread. A word already shown is dropped
            // and another random choice made; once none is left, no dialog is shown.
            new Thread() {
                @Override
                public void run() {
                    List<SearchWordItem> list = Utility.getDatabase(ActivityHome.this).getSearchWords();
                    Random random = new Random();
                    int wordIndex = -1;
                    while (wordIndex < 0 && list != null) {
                        if (list.size() > 0) {
                            wordIndex = random.nextInt(list.size());
                            Utility.logDebug(TAG, "temp " + wordIndex);
                            SearchWordItem item = list.get(wordIndex);
                            if (!item.isFavorite()) {
                                showWordOfDayDialog(Utility.getDatabase(ActivityHome.this).getWord(item.getId()));
                            } else {
                                list.remove(wordIndex);
                                wordIndex = -1;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }.start();
        } catch (Exception e) {
            Utility.reportException(e, TAG, "exception in handleWordOfDay");
        }
    }

    /**
     * Hands the chosen entry back to the main looper. The dialog, id 119, carries the word id and
     * appears only if the activity is resumed.
     */
    private void showWordOfDayDialog(final WordEntry wordEntry) {
        new Handler(getApplicationContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (resumed) {
                    try {
                        AlertDialogFragment.newInstance(getString(R.string.word_of_day),
                                wordEntry.getWord().concat(getString(R.string.learn_more)),
                                getString(R.string.yes), getString(R.string.no),
                                119, wordEntry.getWordId()).show(fragmentManager, "dialog_fragment");
                    } catch (Exception e) {
                        Utility.reportException(e, TAG, "exception in runOnGui handleMessage " + (wordEntry == null ? "holder is null" : "word = " + wordEntry.getWord()));
                    }
                }
            }

        }.sendEmptyMessageAtTime(0, 1000);
    }

    /**
     * Called when NotificationObserver is raised, for example by a "test" push extra. If a last
     * test level is stored, dialog 108 offers to restart it.
     */
    @Override
    public void update(Observable o, Object arg) {
        Utility.logDebug(TAG, "update config observable");
        String lastTest = Utility.getLastLevel(this);
        if (resumed && lastTest != null) {
            Utility.showDialogIfActive(resumed, this, fragmentManager, getString(R.string.take_last_test),
                    getString(R.string.take_last_test_now), getString(R.string.yes), getString(R.string.no),
                    108);
        }
    }

    /**
     * Events are tagged with the current screen's fragment tag and are skipped if analytics has
     * not been set up yet.
     */
    public void logFirebaseEvent(int id) {
        if (analytics != null) {
            Utility.logContentSelected(analytics, getString(id), Utility.getFragmentTag(currentFragmentType), TAG);
        }
    }

    public void logEvent(int id, String tag) {
        if (analytics != null) {
            Utility.logContentSelected(analytics, getString(id), Utility.getFragmentTag(currentFragmentType), tag);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the config listener singleton, releases the billing connection created in
        // handleDecipherKey and the connectivity receiver left by handleNoDecipherKey.
        ConfigListener.clearInstance();
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(networkReceiver);
        }
    }

    private void refreshSettings() {
        // Only leaving the settings screen needs the maximum settings re-read.
        if (currentFragmentType == 10) {
            Utility.config.updateMaxSettings(this);
        }
    }

    /**
     * Also called again by NetworkChangeReceiver. Each call repeats the analytics setup and starts
     * a new fetch.
     */
    private void initFirebase() {
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
        // Analytics sessions start after 2 seconds of activity and time out after 5 minutes (5 ×
        // 60 × 1000 ms).
        analytics.setMinimumSessionDuration(2000);
        analytics.setSessionTimeoutDuration(5 * 60 * 1000);

        Utility.logDebug(TAG, "initDecipher initFireBase " + System.currentTimeMillis());
        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        // Defaults from XML are loaded and copied into Utility.config at once, so config values
        // are available before any fetch completes.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        Utility.updateConfig(remoteConfig);//updates the Utility.config object

        // A cache expiration of 0 asks for a fetch on every call instead of a cached result.
        long cacheExpiration = 0;
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                        if (task.isSuccessful()) {
                            Utility.logDebug(TAG, "Fetch Succeeded Decipher current time " + System.currentTimeMillis());

                            // After config data is successfully fetched, it must be activated before newly fetched
                            // values are returned.
                            remoteConfig.activateFetched();
                            // The key state is captured before updating config, so
                            // handleDecipherKey runs only when this fetch is the first to supply a
                            // key.
                            boolean isDecipherSet = true;
                            if (TextUtils.isEmpty(decipherKey)) {
                                isDecipherSet = false;
                            }
                            Utility.updateConfig(remoteConfig);//updates the Utility.config object
                            if (!isDecipherSet && !TextUtils.isEmpty(Utility.config.getDecipherKey())) {
                                handleDecipherKey();
                            }
                            // Every successful fetch then re-evaluates updates, theme and search
                            // through onConfigChange.
                            onConfigChange();
                        } else {
                            Utility.logError(TAG, "Fetch Failed");
                        }
                    }
                }).addOnFailureListener(this, new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed fetch only logs. Setup keeps waiting until a later call to initFirebase
                // succeeds.
                Utility.logError(TAG, "Fetch Failed msg = " + e.getMessage());
            }
        });
    }
}
