/*
 * Checks ActivityHome's first screen: the three word sections with their progress, the section
 * list coming back after a recreate inside a test level, waiting for a network before starting,
 * and a database update that fails part way. The tests start the activity through
 * AppDriver.startHome or a launch intent and read the screen as text through AppDriver.texts. Two
 * steps reuse DrawerNavigationTest's find and click helpers.
 */
package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.syritix.vocabularybuilder.alert.DatabaseHelper;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;
import com.syritix.vocabularybuilder.level.LevelFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartTest {

    @Test
    public void startShowsTheThreeSectionsWithTheirProgress() {
        ActivityHome home = AppDriver.startHome().get();
        List<String> texts = AppDriver.texts(home.getWindow().getDecorView());
        // The list of texts is the failure message, so a failing run shows what the screen held.
        assertTrue(texts.toString(), texts.contains("Basic Words"));
        assertTrue(texts.contains("Intermediate Words"));
        assertTrue(texts.contains("Advanced Words"));
        // three levels of each type in the shipped database, none mastered yet
        assertEquals(3, texts.stream().filter(t -> t.equals("0 of 3 levels mastered")).count());
        assertEquals(View.VISIBLE, home.findViewById(R.id.drawer_layout).getVisibility());
        // No progress dialog is left showing once the home screen is up.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner == null || !spinner.isShowing());
    }

    @Test
    public void afterARecreateBackFromATestLevelListsTheTestLevelsAgain() {
        ActivityController<ActivityHome> controller = AppDriver.startHome();
        // Drawer position 1 leads to the screen holding "Take a Test", where Basic Words opens a
        // test level.
        controller.get().onDrawerItemClick(null, 1);
        AppDriver.waitUntil(() -> DrawerNavigationTest.find(controller.get().findViewById(R.id.container_body), "Take a Test") != null, 10000);
        DrawerNavigationTest.click(controller.get().findViewById(R.id.container_body), "Basic Words");
        controller.recreate(); // a rotation
        ActivityHome home = controller.get();
        // After the recreate, the test level must come back as a LevelFragment under its tag
        // before back is pressed.
        AppDriver.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("HomeFragment_ModeTest") instanceof LevelFragment, 10000);
        home.onBackPressed();
        AppDriver.waitUntil(() -> AppDriver.texts(home.findViewById(R.id.container_body)).contains("Take a Test"), 10000);
        // Going back lists the sections again, each with its "0 of 3 levels mastered".
        assertEquals(3, AppDriver.texts(home.getWindow().getDecorView()).stream().filter(t -> t.equals("0 of 3 levels mastered")).count());
    }

    @Test
    public void withoutNetworkAsksForItAndStartsWhenItComes() {
        ConnectivityManager cm = (ConnectivityManager) AppDriver.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Offline before the activity is created, so the start itself meets no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent launch = AppDriver.context().getPackageManager().getLaunchIntentForPackage(AppDriver.context().getPackageName());
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class, launch).setup();
        ActivityHome home = controller.get();
        // Without a network, dialog 117 shows and the drawer layout stays hidden.
        AppDriver.waitUntil(() -> AppDriver.dialogId(home) == 117, 5000);
        assertEquals(View.GONE, home.findViewById(R.id.drawer_layout).getVisibility());
        assertFalse(AppDriver.texts(home.getWindow().getDecorView()).contains("Basic Words"));

        shadowOf(cm).setActiveNetworkInfo(network);
        // The network comes back and the connectivity broadcast is sent; the app then starts as
        // normal, with up to 20 s allowed.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.waitUntil(() -> AppDriver.texts(home.getWindow().getDecorView()).contains("Basic Words"), 20000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.drawer_layout).getVisibility());
    }

    @Test
    public void aFailedDatabaseUpdateKeepsTheOldDatabaseAndTheNextStartUpdatesIt() {
        Context app = AppDriver.context();
        DatabaseHelper db = Utility.getDatabase(app);
        WordEntry word = new WordEntry();
        word.setWord("quokka");
        word.setMeaning("A small wallaby");
        db.insertCustom(word);
        SQLiteDatabase file = SQLiteDatabase.openDatabase(db.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        // The stored version is set to 3, below the 4 a finished update leaves, so the next
        // DatabaseHelper tries to update.
        file.execSQL("UPDATE dbversion SET id = 3");
        file.close();
        // an update whose asset copy fails (the system assets hold no word database)
        new DatabaseHelper(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        });
        // After the failed update the custom word is still there, so the old database was kept.
        assertEquals(List.of("quokka"), db.getCustomWords().stream().map(WordEntry::getWord).collect(Collectors.toList()));
        // A normal helper runs the update again; the custom word survives it and the version ends
        // at 4.
        new DatabaseHelper(app);
        assertEquals(List.of("quokka"), db.getCustomWords().stream().map(WordEntry::getWord).collect(Collectors.toList()));
        file = SQLiteDatabase.openDatabase(db.databasePath, null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(4, file.compileStatement("SELECT id FROM dbversion").simpleQueryForLong());
        file.close();
    }
}
