/*
 * Runs sign-in, upload, restore and sign-out of learning progress end to end, with the
 * firebase.storage.dir property pointing saved progress at a temporary folder the test can read
 * and write. signIn taps drawer row 6, presses the dialog's sign-in button and answers the account
 * picker's result with a fixed email. The first sign-in starts MyUploadService, which the test
 * builds and runs from the started intent; freshInstall then wipes the database and preferences
 * but not the folder, so a later sign-in restores from the file. Helpers idle the main looper
 * before reading the drawer or dialogs, because fragment and layout work is posted there.
 */
package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.syritix.vocabularybuilder.alert.DatabaseHelper;
import com.syritix.vocabularybuilder.alert.ProgressHolder;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;
import com.syritix.vocabularybuilder.auth.MyUploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SignInSyncTest {
    /**
     * Also names the saved file, vocabprogress/<EMAIL>.txt, under the storage root.
     */
    private static final String EMAIL = "learner@example.com";

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so no saved file carries
     * over between tests.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void pointStorageAtTempFolder() {
        // Runs before each test, so the folder is set before the app starts.
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
    }

    @After
    public void clearStorageProperty() {
        // Cleared so later tests don't point at a folder that JUnit has deleted.
        System.clearProperty("firebase.storage.dir");
    }

    @Test
    public void progressUploadedOnSignInComesBackOnAFreshInstallAndSignOutClearsIt() throws Exception {
        ActivityController<ActivityHome> first = AppDriver.startHome();
        DatabaseHelper db = Utility.getDatabase(first.get());
        // Level 1 of type 1 gets completed 4 and score 5, level 2 of type 1 is opened, one word is
        // starred and one custom word is added: all of it must survive the round trip.
        db.updateProgressByLevelAndType(1, 1, new String[]{"completed", "score"}, new int[]{4, 5});
        db.updateProgressByLevelAndType(2, 1, new String[]{"levelopen"}, new int[]{1});
        WordEntry star = db.getWordsByLevel(1, 1).get(0);
        star.setState(1);
        db.updateWordHeart(star);
        WordEntry custom = new WordEntry();
        custom.setWord("gumption");
        custom.setMeaning("shrewd sense");
        custom.setExample("She had the gumption to ask.");
        db.insertCustom(custom);

        signIn(first.get());
        // Robolectric records started services rather than running them, so the upload service is
        // built from the recorded intent and run by hand, then awaited until it stops itself.
        Intent upload = shadowOf(first.get().getApplication()).getNextStartedService();
        assertEquals(MyUploadService.ACTION_UPLOAD, upload.getAction());
        MyUploadService service = Robolectric.buildService(MyUploadService.class, upload).create().startCommand(0, 1).get();
        AppDriver.waitUntil(() -> shadowOf(service).isStoppedBySelf(), 10000);
        // The upload leaves a file named after the account in the storage folder.
        assertTrue(new File(storage.getRoot(), "vocabprogress/" + EMAIL + ".txt").isFile());
        assertEquals("Log Out", drawerLabel(first.get()));

        // a fresh install on another device: no database, no preferences, the same Storage
        first.pause().stop().destroy();
        // The old activity is destroyed first, so nothing holds the database while freshInstall
        // deletes it.
        freshInstall();
        ActivityHome second = AppDriver.startHome().get();
        assertEquals("Sign In", drawerLabel(second));
        // The wiped install starts at 0 completed before signing in.
        assertEquals(0, progress(1, 1).getCompleted());
        signIn(second);
        // The sign-in dialog goes away once restoring is done, and only then are the values
        // checked.
        AppDriver.waitUntil(() -> signInDialog(second) == null, 10000);
        assertEquals(4, progress(1, 1).getCompleted());
        assertEquals(5, progress(1, 1).getScore());
        assertEquals(1, progress(2, 1).getLevelOpen());
        DatabaseHelper restored = Utility.getDatabase(second);
        assertEquals(star.getWord(), restored.getStarredWords().get(0).getWord());
        assertEquals("gumption", restored.getCustomWords().get(0).getWord());
        assertEquals("Log Out", drawerLabel(second));

        // Signed in, the same drawer row logs out, after confirmation dialog 113 is answered yes.
        tapDrawerItem(second, 6);
        AppDriver.waitUntil(() -> AppDriver.dialogId(second) == 113, 5000);
        ((DialogFragment) second.getSupportFragmentManager().findFragmentByTag("dialog_fragment"))
                .getView().findViewById(R.id.positiveButton).performClick();
        // Sign-out resets progress: level 1 drops to 0 completed but stays open, level 2 closes,
        // and the starred and custom words are gone.
        AppDriver.waitUntil(() -> progress(1, 1).getCompleted() == 0, 10000);
        assertEquals(0, progress(2, 1).getLevelOpen());
        assertEquals(1, progress(1, 1).getLevelOpen());
        assertTrue(restored.getStarredWords().isEmpty());
        assertTrue(restored.getCustomWords().isEmpty());
        assertEquals("Sign In", drawerLabel(second));
    }

    @Test
    public void restoreKeepsTheLargerOfLocalAndSavedProgress() throws Exception {
        ActivityHome home = AppDriver.startHome().get();
        // Local progress for level 1, type 2: completed 5, score 1.
        Utility.getDatabase(home).updateProgressByLevelAndType(1, 2, new String[]{"completed", "score"}, new int[]{5, 1});
        File saved = new File(storage.getRoot(), "vocabprogress/" + EMAIL + ".txt");
        saved.getParentFile().mkdirs();
        // Saved progress for the same level: completed 3, score 4, maxScore 6.
        Files.write(saved.toPath(), ("{\"words\":[{\"level\":1,\"levelType\":2,\"completed\":3,\"score\":4,"
                + "\"maxScore\":6,\"levelOpen\":1}],\"syncEnabled\":true}").getBytes(StandardCharsets.UTF_8));

        signIn(home);
        // Waits for the saved score to arrive, then checks each field for the larger value:
        // completed max(5, 3) = 5, score max(1, 4) = 4, maxScore 6.
        AppDriver.waitUntil(() -> progress(1, 2).getScore() == 4, 10000);
        ProgressHolder merged = progress(1, 2);
        assertEquals(5, merged.getCompleted());
        assertEquals(6, merged.getMaxScore());
        // This sign-in found a saved file, and no upload service is started, unlike the first test
        // where the folder was empty.
        assertNull(shadowOf(home.getApplication()).getNextStartedService());
    }

    @Test
    public void noNetworkAndCancelledSignInEndWithTheirToasts() {
        ActivityHome home = AppDriver.startHome().get();
        // The current network is kept so it can be put back; setting none makes the device
        // offline.
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, the sign-in row only shows the no_internet toast and opens no dialog.
        tapDrawerItem(home, 6);
        assertEquals(home.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(signInDialog(home));

        shadowOf(cm).setActiveNetworkInfo(network);
        tapDrawerItem(home, 6);
        View button = signInDialog(home).getView().findViewById(R.id.sign_in_button);
        button.performClick();
        // The picker result comes back cancelled, which must end in the login_fail toast, the
        // sign-in button visible again and the row still reading "Sign In".
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppDriver.waitUntil(() -> home.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Sign In", drawerLabel(home));
    }

    /**
     * Reads the first progress row for the level and type through the application context, so it
     * still works after activities are destroyed or the database is reopened.
     */
    private static ProgressHolder progress(int level, int levelType) {
        return Utility.getDatabase(AppDriver.context())
                .getProgressList(new String[]{"levels", "leveltype"}, new int[]{level, levelType}).get(0);
    }

    /** Drawer item 6, the sign-in button, and the account picker answering with the account. */
    private static void signIn(ActivityHome home) {
        tapDrawerItem(home, 6);
        signInDialog(home).getView().findViewById(R.id.sign_in_button).performClick();
        // The picker's answer: a result intent carrying the account email, sent back to the
        // request the dialog started.
        Intent picked = new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, EMAIL);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        AppDriver.waitUntil(Utility::isLoggedIn, 5000);
    }

    private static DialogFragment signInDialog(ActivityHome home) {
        // Pending fragment transactions run first, so a just-shown or just-dismissed dialog is
        // found or missed correctly; the tag is looked up as spelled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("GoogleSingInFragment");
    }

    private static void tapDrawerItem(ActivityHome home, int position) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400)); // a pause between taps
        RecyclerView list = home.findViewById(R.id.drawerList);
        // findViewByPosition only returns rows that are laid out; unlike the settings helper, this
        // one does not scroll, so row 6 must already be on screen.
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the row's centre, 50 ms apart: a tap the drawer handles as a finger's.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.waitUntil(() -> true, 0);
    }

    private static String drawerLabel(ActivityHome home) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame: layout
        RecyclerView list = home.findViewById(R.id.drawerList);
        // Row 6 is the sign-in row; its title reads "Sign In" or "Log Out".
        return ((TextView) list.getLayoutManager().findViewByPosition(6).findViewById(R.id.title)).getText().toString();
    }

    /** What a new install has: no word database and no preferences (Storage lives elsewhere). */
    private static void freshInstall() {
        Context context = AppDriver.context();
        // The database is closed before its file is deleted.
        Utility.closeDatabase();
        new File(context.getFilesDir(), "catielts-en").delete();
        // list() gives null when the folder doesn't exist, so no preferences means an empty loop.
        String[] prefs = new File(context.getDataDir(), "shared_prefs").list();
        for (String name : prefs == null ? new String[0] : prefs) {
            // Each file name minus ".xml" is the preference name; commit clears it synchronously,
            // before the next start reads it.
            context.getSharedPreferences(name.replace(".xml", ""), 0).edit().clear().commit();
        }
    }
}
