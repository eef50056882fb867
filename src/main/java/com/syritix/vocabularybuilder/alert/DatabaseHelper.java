/*
 * Manages a prebuilt SQLite vocabulary database that is copied from the app's assets into the
 * files directory and then opened by path with SQLiteDatabase.openDatabase. The constructor runs
 * prepareDatabase, which copies the asset on first run. It copies again when the stored dbversion
 * is below DATABASE_VERSION or the copy flag is unset, and carries opened-level progress, custom
 * words and starred words over to the new copy. Most other methods open the file, run one read or
 * write against the progress, word, custom or search table, and close it. A few take an open
 * database from the caller so several queries can share one connection.
 */
package com.syritix.vocabularybuilder.alert;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.syritix.vocabularybuilder.search.SearchCursorAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends SQLiteOpenHelper with the name "catielts-en" and version 4, yet onCreate and onUpgrade
 * only log; tables and data arrive with the copied asset at databasePath.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Compared in prepareDatabase with the id read from the dbversion table of the copied file;
     * raising it makes the next construction copy again, carrying progress, custom and starred
     * words over.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Set by checkDatabaseExists and copyDatabase; prepareDatabase only checks the file again
     * while this is false.
     */
    public boolean databaseExists = false;
    public final Context myContext;
    /**
     * Absolute path of the working database file in the app's files directory; the asset copy and
     * every openDatabase call use this path, not the helper's default database location.
     */
    public String databasePath;

    public DatabaseHelper(final Context context) {
        super(context, "catielts-en", null, DATABASE_VERSION);
        myContext = context;
        databasePath = myContext.getApplicationContext().getFilesDir().getAbsolutePath() + "/catielts-en";

        try {
            // Locks on an interned string literal, so constructors running on different threads
            // run prepareDatabase one at a time and do not copy over each other.
            synchronized ("DBHelper") {
                prepareDatabase();
            }
        } catch (Exception e) {
            // A failure while preparing, such as an asset read error, is reported and logged
            // rather than thrown, so construction still completes and later calls open whatever
            // file is at databasePath.
            Utility.reportException(e, "DBHelper", "DBHelper prepareDatabase");
            Utility.logError("DBHelper", e.getMessage());
        }
    }

    /**
     * Chooses between a first copy, a copy with carry-over, or no copy. Example: the file exists
     * and dbversion holds 3 while DATABASE_VERSION is 4, so an update is needed; if dbversion
     * holds 4 but the copy flag is false, the last copy is treated as unfinished and the same
     * update path runs.
     */
    public void prepareDatabase() throws IOException {
        boolean isUpdateNeeded = false;
        if (!databaseExists) {
            checkDatabaseExists();
        }
        if (databaseExists) {
            Utility.logDebug("DBHelper", "Database exists.");
            // getDatabaseVersion opens the file read-only, so this compares against the version of
            // the copy now on disk.
            if (DATABASE_VERSION > getDatabaseVersion()) {
                isUpdateNeeded = true;
            } else if (!Utility.isDbExist(myContext)) {
                isUpdateNeeded = true;
            }

            if (isUpdateNeeded) {
                if (Utility.isDbExist(myContext))
                    Utility.logDebug("DBHelper", "Database version is higher than old but before this, add save progress functionality");
                else
                    Utility.logDebug("DBHelper", "Database wasn't copied properly, copy it again");
                // Clears the copy flag before copying, so if the process stops part way the next
                // run sees it false and repeats the update; copyDatabase sets it true again only
                // after the copy returns.
                Utility.setDbExist(myContext, false);
                //got levelOpen progresses and store in db before deleting
                List<ProgressHolder> openProgressList = getProgressList(new String[]{"levelopen"}, new int[]{1});
                //collect custom list
                List<WordEntry> customList = getCustomWords();
                //collect favourite/starred list
                List<WordEntry> favouriteList = getStarredWords();
                //copy new database from assets; it replaces the old database only once complete
                copyDatabase();
                //update with all levelopen progresses
                updateProgressAfterDbUpdate(openProgressList);
                //update custom words
                insertCustomFromCloud(customList);
                //update star words
                updateStarWords(favouriteList);

                // Requests the mastered fix below on this same call, because only opened-level
                // progress, custom words and starred words are carried over, not the mastered
                // values of word rows.
                Utility.setMasteredFixed(myContext, true);
            }

            //mark words of levels with a finished test as mastered, once after an update
            if (Utility.isMasteredFixed(myContext)) {
                // Runs after the carry-over, so the testdone values restored by
                // updateProgressAfterDbUpdate are the ones fixMasteredWords counts; clearing the
                // flag right after limits the fix to once per update.
                fixMasteredWords();
                Utility.setMasteredFixed(myContext, false);
            }
        } else {
            // No file at databasePath means a plain first copy with nothing to carry over; the
            // flag is cleared first for the same reason as in the update path.
            Utility.setDbExist(myContext, false);
            Utility.logDebug("DBHelper", "Database doesn't exists, copying data");
            copyDatabase();
        }
    }

    /**
     * Marks the database present only after copyFromAssets returns; if that throws, neither flag
     * is changed and the exception reaches the constructor's catch.
     */
    private void copyDatabase() throws IOException {
        copyFromAssets();
        Utility.logDebug("DBHelper", "copying Database complete");
        Utility.setDbExist(myContext, true);
        databaseExists = true;
    }

    /**
     * Only checks that a file exists at databasePath; its content and version are read later by
     * getDatabaseVersion.
     */
    private void checkDatabaseExists() {
        try {
            File file = new File(databasePath);
            if (file.exists())
                databaseExists = true;
            else
                databaseExists = false;
        } catch (SQLiteException e) {
            Utility.logDebug("DBHelper", e.getMessage());
            databaseExists = false;
        }
        Utility.logDebug("DBHelper", ("checkDataBase " + databaseExists));
    }

    /**
     * Copies into a file beside databasePath and replaces any file already at databasePath only
     * after the whole asset is written, so a failed copy leaves the old database in place; the
     * stream loop stops when read returns 0 or -1.
     */
    private void copyFromAssets() throws IOException {
        InputStream myInput = null;
        String outFileName = databasePath + ".tmp";

        // The output file is created before the try, so if creating it fails no input stream has
        // been opened yet and the exception goes straight to the caller.
        FileOutputStream myOutput = new FileOutputStream(outFileName);

        try {
            myInput = myContext.getAssets().open("databases/catielts-en");

            byte[] buffer = new byte[1024];
            int length;
            // Writes exactly the bytes each read returns. Example: a 2500-byte asset read in full
            // buffers gives writes of 1024, 1024 and 452 bytes.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            // Closing both streams in finally releases them even when a read or write throws; the
            // delete and rename after the try are then skipped.
            if (myInput != null) myInput.close();
            myOutput.close();
        }
        //delete old database
        deleteDatabase();
        // The old file was removed just above, so the rename moves the complete copy onto the
        // freed path.
        new File(outFileName).renameTo(new File(databasePath));
    }

    /**
     * Reads the id of the first dbversion row; the file must exist and that table must hold at
     * least one row, because the cursor is read right after moveToFirst without checking its
     * result.
     */
    private int getDatabaseVersion() {
        SQLiteDatabase sqlDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = sqlDatabase.rawQuery("SELECT id FROM dbversion", null);
        cursor.moveToFirst();
        int version = cursor.getInt(0);
        cursor.close();
        sqlDatabase.close();
        return version;
    }

    /**
     * Called by copyFromAssets between writing the temp file and renaming it, and does nothing
     * when no file is present.
     */
    public void deleteDatabase() {
        File file = new File(databasePath);
        if (file != null && file.exists()) {
            file.delete();
            Utility.logDebug("DBHelper", "Database deleted.");
        }
    }

    /**
     * Only logs: the tables come with the copied asset, so nothing is created here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Utility.logDebug("DBHelper", "onCreate");
    }

    /**
     * Only logs the two versions; version changes are handled in prepareDatabase by comparing
     * DATABASE_VERSION with the dbversion table and copying the asset again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Utility.logError("DBHelper", "paramInt1 " + oldVersion + ", paramInt2" + newVersion);
    }

    /**
     * Zeros every progress column in two statements: rows whose levels is not '1' also get
     * levelopen 0, while rows with levels '1' get levelopen 1, so level 1 of each level type stays
     * open after a reset.
     */
    public void resetProgress() {
        Utility.logDebug("DBHelper", "resetProgress ");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        SQLiteStatement update0 = db
                .compileStatement("UPDATE progress set score = ?, maxscore = ?, completed = ?, testdone = ?, levelopen = ?, mastercount = ?  WHERE levels != '1'");
        update0.bindLong(1, 0);
        update0.bindLong(2, 0);
        update0.bindLong(3, 0);
        update0.bindLong(4, 0);
        update0.bindLong(5, 0);
        update0.bindLong(6, 0);
        long row = update0.executeUpdateDelete();
        Utility.logDebug("DBHelper", "resetProgress rows " + row);

        //open level cant be reseted. keep its value 1
        SQLiteStatement update = db
                .compileStatement("UPDATE progress set score = ?, maxscore = ?, completed = ?, testdone = ?, levelopen = ?, mastercount = ?  WHERE levels = '1'");
        update.bindLong(1, 0);
        update.bindLong(2, 0);
        update.bindLong(3, 0);
        update.bindLong(4, 0);
        update.bindLong(5, 1);
        update.bindLong(6, 0);
        row = update.executeUpdateDelete();
        Utility.logDebug("DBHelper", "resetProgress rows " + row);
        db.close();
    }

    /**
     * This method is called to update progress in old database which is copied
     * in new version database.
     *
     * @param progressList
     */
    public void updateProgressAfterDbUpdate(List<ProgressHolder> progressList) {
        // Called from prepareDatabase with the rows collected from the old file before it was
        // replaced; all writes share the one connection opened next.
        Utility.logDebug("DBHelper", "updateProgressAfterDBUpdate " + progressList.size());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        for (ProgressHolder progressHolder : progressList) {
            // Only holders with levelopen 1 are written back; any other entries in the list are
            // skipped.
            if (progressHolder.getLevelOpen() == 1) {
                Utility.logDebug("DBHelper", "progressHolder " + progressHolder.getMaxScore() + ", open " + progressHolder.getLevelOpen() +
                        ", done " + progressHolder.getTestDone() + ", level " + progressHolder.getLevel() + ", leveltype " + progressHolder.getLevelType());
                // Copies all six columns from the old row onto the row with the same level and
                // leveltype in the new file; if the new file lacks that row, the update changes
                // nothing.
                updateProgressByLevelAndTypeWithDb(progressHolder.getLevel(), progressHolder.getLevelType(),
                        new String[]{"score", "maxscore", "completed", "mastercount", "testdone", "levelopen"},
                        new int[]{progressHolder.getScore(), progressHolder.getMaxScore(), progressHolder.getCompleted(),
                                progressHolder.getMasterCount(), progressHolder.getTestDone(), progressHolder.getLevelOpen()}, db);
            }
        }
        db.close();
    }

    /**
     * Method to update progress table as param
     *
     * @param level
     * @param levelType
     * @param pColumns
     * @param args
     * @param db
     */
    public void updateProgressByLevelAndTypeWithDb(int level, int levelType, String[] pColumns, int[] args, SQLiteDatabase db) {
        // args must have at least as many entries as pColumns; values are matched to columns by
        // position.
        int count = pColumns.length;
        StringBuilder sbUpdate = new StringBuilder();
        sbUpdate.append("UPDATE progress set ");
        for (String column : pColumns) {
            sbUpdate.append(column + " =?, ");
        }
        // Drops the trailing ", " after the last column. Example: columns {score, maxscore} give
        // "UPDATE progress set score =?, maxscore =?" before the where clause is added.
        sbUpdate = new StringBuilder(sbUpdate.substring(0, sbUpdate.length() - 2));
        sbUpdate.append(" where levels = '" + level + "' AND leveltype = '" + levelType + "'");

        SQLiteStatement update = db.compileStatement(sbUpdate.toString());
        for (int i = 0; i < count; i++) {
            // Placeholders are numbered from 1, so column i binds to index i + 1.
            update.bindLong(i + 1, args[i]);
        }
        // The connection belongs to the caller and stays open here, so one connection can serve a
        // whole loop of updates.
        long row = update.executeUpdateDelete();
        Utility.logDebug("DBHelper", "row updateProgressByLevelAndType " + row);
    }

    /**
     * For each level type 1 to 3, counts progress rows with testdone 1 and sets mastered = 3 on
     * words of that type whose levels is at most that count. Example: three finished rows of
     * leveltype 2 mark words of levels 1 to 3 of type 2. The count stands in for the highest
     * level, so it matches only when the finished tests are levels 1 up to that count.
     */
    private void fixMasteredWords() {
        Utility.logDebug("DBHelper", "fixMastered ");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        for (int leveltype = 1; leveltype <= 3; leveltype++) {
            try {
                // getProgressList opens and closes its own connection to the same file while db
                // stays open here.
                List<ProgressHolder> progressList = getProgressList(new String[]{"testdone", "leveltype"}, new int[]{1, leveltype});
                if (progressList != null && progressList.size() > 0) {
                    Utility.logDebug("DBHelper", "fixMastered progressList " + progressList.size());
                    SQLiteStatement update = db.compileStatement("UPDATE word set mastered = ? where levels <= '" +
                            +progressList.size() + "' AND leveltype = '" + leveltype + "'");
                    // 3 is the mastered value that getMasteredWords and setMasteredCounts count.
                    update.bindLong(1, 3);
                    long row = update.executeUpdateDelete();
                    Utility.logDebug("DBHelper", "fixMastered rows " + row);
                } else {
                    Utility.logDebug("DBHelper", "fixMastered progressList is empty");
                }
            } catch (Exception e) {
                // A failure for one level type is reported and the loop goes on to the next type.
                Utility.reportException(e, "DBHelper", "fixMastered, levelType " + leveltype);
                e.printStackTrace();
            }
        }
        db.close();
    }

    /**
     * Builds the same statement as updateProgressByLevelAndTypeWithDb, but opens and closes its
     * own connection around the single update.
     */
    public void updateProgressByLevelAndType(int level, int levelType, String[] pColumns, int[] args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        int count = pColumns.length;
        StringBuilder sbUpdate = new StringBuilder();
        sbUpdate.append("UPDATE progress set ");
        for (String column : pColumns) {
            sbUpdate.append(column + " =?, ");
        }
        sbUpdate = new StringBuilder(sbUpdate.substring(0, sbUpdate.length() - 2));
        sbUpdate.append(" where levels = '" + level + "' AND leveltype = '" + levelType + "'");

        SQLiteStatement update = db.compileStatement(sbUpdate.toString());
        for (int i = 0; i < count; i++) {
            update.bindLong(i + 1, args[i]);
        }
        long row = update.executeUpdateDelete();
        Utility.logDebug("DBHelper", "row updateProgressByLevelAndType " + row);
        db.close();
    }

    /**
     * Merges incoming progress into the stored row column by column, keeping the larger value.
     * Example: stored score 5 and maxscore 8 with incoming 7 and 6 gives score 7 and maxscore 8,
     * so values can only rise through this method.
     */
    public void updateProgress(List<ProgressHolder> progressList) {
        Utility.logDebug("DBHelper", "updateProgress START " + progressList.size());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);

        for (ProgressHolder progressHolder : progressList) {
            SQLiteStatement update = db.compileStatement("UPDATE progress set score = ?, maxscore = ?, completed = ?, testdone = ?, levelopen = ?, mastercount = ?  WHERE levels = '" +
                    progressHolder.getLevel() + "' AND leveltype = '" + progressHolder.getLevelType() + "'");
            // The saved row is read on the same connection just before the update runs, so each
            // comparison uses the value as it stands at that moment.
            ProgressHolder savedProgressHolder = getProgress(db, progressHolder, -1);
            if (savedProgressHolder != null) {
                Utility.logDebug("DBHelper", "updateProgress savedProgressHolder level = " + savedProgressHolder.getLevel() +
                        ", levelType = " + savedProgressHolder.getLevelType());
            }

            // With no stored row the incoming values are bound as they are, but the UPDATE then
            // matches no row, which the row == 0 check below logs.
            if (savedProgressHolder == null) {
                update.bindLong(1, progressHolder.getScore());
                update.bindLong(2, progressHolder.getMaxScore());
                update.bindLong(3, progressHolder.getCompleted());
                update.bindLong(4, progressHolder.getTestDone());
                update.bindLong(5, progressHolder.getLevelOpen());
                update.bindLong(6, progressHolder.getMasterCount());
            } else {
                update.bindLong(1, savedProgressHolder.getScore() < progressHolder.getScore() ?
                        progressHolder.getScore() : savedProgressHolder.getScore());
                update.bindLong(2, savedProgressHolder.getMaxScore() < progressHolder.getMaxScore() ?
                        progressHolder.getMaxScore() : savedProgressHolder.getMaxScore());
                update.bindLong(3, savedProgressHolder.getCompleted() < progressHolder.getCompleted() ?
                        progressHolder.getCompleted() : savedProgressHolder.getCompleted());
                update.bindLong(4, savedProgressHolder.getTestDone() < progressHolder.getTestDone() ?
                        progressHolder.getTestDone() : savedProgressHolder.getTestDone());
                update.bindLong(5, savedProgressHolder.getLevelOpen() < progressHolder.getLevelOpen() ?
                        progressHolder.getLevelOpen() : savedProgressHolder.getLevelOpen());
                update.bindLong(6, savedProgressHolder.getMasterCount() < progressHolder.getMasterCount() ?
                        progressHolder.getMasterCount() : savedProgressHolder.getMasterCount());
            }
            long row = update.executeUpdateDelete();
            if (row == 0) {
                Utility.logDebug("DBHelper", "Unable to update row " + progressHolder.toString());
            }
        }
        db.close();
        Utility.logDebug("DBHelper", "updateProgress END ");
    }

    /**
     * Adds every entry as a new custom row, storing getRank in the category column; entries are
     * inserted, not merged, and in prepareDatabase they fill the new copy's custom table.
     */
    public void insertCustomFromCloud(List<WordEntry> pWordEntries) {
        Utility.logDebug("DBHelper", "insertCustomFromCloud START");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        for (WordEntry wordEntry : pWordEntries) {
            SQLiteStatement insert = db
                    .compileStatement("INSERT INTO custom (word,meaning,example,category) VALUES(?,?,?,?)");

            // Android's bindString throws IllegalArgumentException for null, so word, meaning and
            // example must be non-null here.
            insert.bindString(1, wordEntry.getWord());
            insert.bindString(2, wordEntry.getMeaning());
            insert.bindString(3, wordEntry.getExample());
            insert.bindLong(4, wordEntry.getRank());
            insert.executeInsert();
        }
        db.close();
        Utility.logDebug("DBHelper", "insertCustomFromCloud END ");
    }

    /**
     * A null whereClause makes delete remove every row of custom.
     */
    public void resetCustomWords() {
        Utility.logDebug("DBHelper", "resetCustomWords");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        db.delete("custom", null, null);
        db.close();
    }

    /**
     * Sets heart = 1 on each word row whose word equals any entry, with one placeholder per entry.
     * Example: two entries give "UPDATE word SET heart = 1 where word = ? or word = ?". The list
     * must be non-empty for the trimmed statement to be valid.
     */
    public void setFavouriteWords(List<String> pFavouriteWordList) {
        Utility.logDebug("DBHelper", "updateStarWords favouriteWordList " + pFavouriteWordList.size());
        StringBuilder sbUpdate = new StringBuilder();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        sbUpdate.append("UPDATE word SET heart = 1 where ");
        for (String word : pFavouriteWordList) {
            sbUpdate.append("word = ? or ");
        }
        // Cuts the last four characters, the trailing " or ".
        SQLiteStatement update = db.compileStatement(sbUpdate.substring(0, sbUpdate.length() - 4));
        int index = 1;
        for (String word : pFavouriteWordList) {
            // A null entry is bound as NULL, and in SQL word = NULL matches no row, so that entry
            // stars nothing.
            if (word == null)
                update.bindNull(index++);
            else
                update.bindString(index++, word);
        }
        int rows = update.executeUpdateDelete();
        db.close();
        Utility.logDebug("DBHelper", "updateStarWords rows " + rows);
    }

    /**
     * Clears heart only on rows where it is 1; rows with other heart values are left as they are.
     */
    public void resetStarWords() {
        Utility.logDebug("DBHelper", "resetStarWords");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        SQLiteStatement update = db.compileStatement("UPDATE word SET heart = 0 where heart = 1");

        int row = update.executeUpdateDelete();
        Utility.logDebug("DBHelper", "resetStarWords rows " + row);
        db.close();
    }

    /**
     * Reads the first progress row with the holder's level and leveltype on the caller's
     * connection, which stays open, and returns null when no row matches.
     */
    public ProgressHolder getProgress(SQLiteDatabase sqLiteDatabase, ProgressHolder holder, int isComplete) {
        Utility.logDebug("DBHelper", "getProgress");
        String query = "select * from progress where levels = '" + holder.getLevel() + "' AND leveltype = '" + holder.getLevelType() + "'";
        Cursor cursor = sqLiteDatabase.rawQuery("" + query,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            ProgressHolder progressHolder = new ProgressHolder(cursor);
            cursor.close();
            return progressHolder;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Method to collect the progresses whose columns match the given values
     *
     * @param params
     * @return
     */
    public ArrayList<ProgressHolder> getProgressList(String[] params, int[] args) {
        Utility.logDebug("DBHelper", "getProgress");
        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("select * from progress where");
        if (params != null) {
            int count = 0;
            for (String param : params) {
                stringBuilder.append(" " + param + " = " + args[count++] + " and");
            }
        }
        // Each pair adds " column = value and", and the last three characters, the final "and",
        // are cut. Example: {testdone, leveltype} with {1, 2} gives "select * from progress where
        // testdone = 1 and leveltype = 2 ". params must be non-null and non-empty for this to be a
        // valid query.
        Cursor cursor = sqLiteDatabase.rawQuery(("" + stringBuilder.toString().substring(0, stringBuilder.length() - 3)),
                null);
        ArrayList<ProgressHolder> progressList = new ArrayList<ProgressHolder>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                progressList.add(new ProgressHolder(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return progressList;
    }

    /**
     * The cursor is read right after moveToFirst without checking its result, so a word with this
     * id must exist.
     */
    public WordEntry getWord(int pId) {
        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM word where id = " + pId,
                null);
        cursor.moveToFirst();
        WordEntry mWordEntry = new WordEntry(cursor, "word");
        cursor.close();
        sqLiteDatabase.close();
        return mWordEntry;
    }

    /**
     * Method to collect count of word for particular levelType
     *
     * @param leveltype
     * @return
     */
    public int countWordsByLevelType(int leveltype) {
        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        // Counts only rows with position = 1 in the level type, not every word of it.
        String query = "SELECT * FROM word WHERE position = 1 AND leveltype = " + leveltype;
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        int count = 0;
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            count = cursor.getCount();
        }
        cursor.close();
        sqLiteDatabase.close();
        return count;
    }

    /**
     * @param levelType
     * @param db
     * @param pLevel
     * @return
     */
    public int getWordsCountFor(int pLevel, int levelType, SQLiteDatabase db) {
        String query;
        Cursor cursor;
        // pLevel -1 means every level of the type; any other value selects that one level. The
        // count is the number of fetched rows, and the caller's connection stays open.
        if (pLevel == -1) {
            query = "SELECT * FROM word " + " WHERE leveltype = "
                    + levelType;
            cursor = db.rawQuery(query, null);
        } else {
            query = "SELECT * FROM word " + " WHERE levels = " + pLevel
                    + " AND leveltype = " + levelType;
            cursor = db.rawQuery(query, null);
        }
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0)
                count = cursor.getCount();
            cursor.close();
        }
        Utility.logDebug("DBHelper", "getWordsCountFor size " + count);
        return count;
    }

    /**
     * @param levelType
     * @param db
     * @param pLevel
     * @return
     */
    public int getWordsCountForMastered(int pLevel, int levelType, boolean isLevelView, SQLiteDatabase db) {
        Utility.logDebug("DBHelper", "getWordsCountFor level " + pLevel + ", levelType " + levelType + ", mastered " + isLevelView);
        String query;
        Cursor cursor;
        // Three cases: isLevelView false counts all words of the level; true with pLevel -1 counts
        // words of the type with mastered '3'; true with a real level counts words of that level
        // with mastered '1'. Example: setMasteredCounts passes -1 and true, so it gets the
        // mastered '3' count.
        if (!isLevelView) {
            query = "SELECT * FROM word " + " WHERE levels = " + pLevel
                    + " AND leveltype = " + levelType;
            cursor = db.rawQuery(query, null);
        } else if (pLevel == -1) {
            query = "SELECT * FROM word " + " WHERE leveltype = " + levelType + " AND mastered = '3'";
            cursor = db.rawQuery(query, null);
        } else {
            query = "SELECT * FROM word " + " WHERE levels = " + pLevel
                    + " AND leveltype = " + levelType + " AND mastered = '1'";
            cursor = db.rawQuery(query, null);
        }
        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0)
                count = cursor.getCount();
            cursor.close();
        }
        Utility.logDebug("DBHelper", "getWordsCountFor size " + count);
        return count;
    }

    /**
     * @param item
     * @param leveltype
     */
    public void setMasteredCounts(HomeItem item, int leveltype) {
        Utility.logDebug("DBHelper", "setMasteredCounts ");
        // Both counts run on one connection: progress counts the words of the type with mastered 3
        // and max counts every word of the type, so progress is never above max.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        int no = getWordsCountForMastered(-1, leveltype, true, db);
        item.setProgress(no);
        int max = getWordsCountFor(-1, leveltype, db);
        item.setMaxProgress(max);
        db.close();
        Utility.logDebug("DBHelper", "END no " + item.getProgress() + ", max " + item.getMaxProgress());
    }

    /**
     * Method to collect all mastered words by levelType
     *
     * @param levelType
     * @return
     */
    public ArrayList<WordEntry> getMasteredWords(int levelType) {
        // Mastered means the value 3 here, the same value fixMasteredWords writes.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT * FROM word "
                + " WHERE mastered = '3' AND leveltype = " + levelType, null);
        ArrayList<WordEntry> list = new ArrayList<WordEntry>();
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                list.add(new WordEntry(cursor, "word"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Method to collect all words by level and leveltype
     *
     * @param level
     * @param levelType
     * @return
     */
    public ArrayList<WordEntry> getWordsByLevel(int level, int levelType) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor;
        // A level of 0 or below returns every word of the type.
        if (level > 0) {
            cursor = db.rawQuery("SELECT * FROM word "
                    + " WHERE levels = " + level + " AND leveltype = " + levelType, null);
        } else {
            cursor = db.rawQuery("SELECT * FROM word "
                    + " WHERE leveltype = " + levelType, null);
        }

        ArrayList<WordEntry> list = new ArrayList<WordEntry>();
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                list.add(new WordEntry(cursor, "word"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    public ArrayList<WordEntry> getCustomWords() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        // Sorted by word, and each row is built with the "custom" source instead of "word" as the
        // word-table readers use.
        Cursor cursor = db.rawQuery("SELECT * FROM custom ORDER BY word ASC", null);
        ArrayList<WordEntry> list = new ArrayList<WordEntry>();
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                list.add(new WordEntry(cursor, "custom"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    public ArrayList<WordEntry> getStarredWords() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        // heart '1' is the starred value set by setFavouriteWords and cleared by resetStarWords.
        Cursor cursor = db.rawQuery("SELECT * FROM word "
                + " WHERE heart = '1'", null);
        ArrayList<WordEntry> list = new ArrayList<WordEntry>();
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            do {
                list.add(new WordEntry(cursor, "word"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    public List<SearchCursorAdapter.SearchWordItem> getSearchWords() {
        List<SearchCursorAdapter.SearchWordItem> list = new ArrayList<SearchCursorAdapter.SearchWordItem>();
        // Unlike the other readers, a failure here is reported and logged, and the list read so
        // far is returned, possibly empty.
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = db.rawQuery("SELECT * FROM search", null);
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                do {
                    list.add(new SearchCursorAdapter.SearchWordItem(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            Utility.reportException(e, "DBHelper", "getSearchWords " + e.getMessage());
            Utility.logErrorWithThrowable("DBHelper", "getSearchWords", e);
        }
        return list;
    }

    /**
     * Uses the same column mapping as insertCustomFromCloud, rank into category; executeInsert
     * returns -1 when the insert fails, so only a positive row id is logged.
     */
    public long insertCustom(WordEntry pItemNew) {
        Utility.logDebug("DBHelper", "insertCustom START");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        SQLiteStatement insert = db
                .compileStatement("INSERT INTO custom (word,meaning,example,category) VALUES(?,?,?,?)");

        insert.bindString(1, pItemNew.getWord());
        insert.bindString(2, pItemNew.getMeaning());
        insert.bindString(3, pItemNew.getExample());
        insert.bindLong(4, pItemNew.getRank());
        long row = insert.executeInsert();
        if (row > 0)
            Utility.logDebug("DBHelper", "row inserted " + row);

        db.close();
        return row;

    }

    /**
     * Matches the exact word text through a bound argument; true when at least one custom row
     * holds it.
     */
    public boolean customWordExists(String pWord) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT * FROM custom WHERE word = ?", new String[]{pWord});
        boolean isExist = false;
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getCount() > 0)
                isExist = true;
        }
        cursor.close();
        db.close();
        return isExist;

    }

    /**
     * Method to update Custom word
     *
     * @param pItemEdit
     */
    public long updateCustom(WordEntry pItemEdit) {
        // Finds the row by word, so only meaning and example can change; returns the number of
        // rows changed, 0 when no custom word matches.
        Utility.logDebug("DBHelper", "updateCustom START");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        SQLiteStatement update = db
                .compileStatement("UPDATE custom set meaning = ?, example = ? WHERE word = ?");

        update.bindString(1, pItemEdit.getMeaning());
        update.bindString(2, pItemEdit.getExample());
        // A null word is bound as NULL, which matches no row, so the method then returns 0.
        if (pItemEdit.getWord() == null)
            update.bindNull(3);
        else
            update.bindString(3, pItemEdit.getWord());
        long row = update.executeUpdateDelete();
        db.close();
        return row;
    }

    public boolean deleteCustom(WordEntry pWordEntry) {
        Utility.logDebug("DBHelper", "deleteCustom START word " + pWordEntry.getWord());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);

        // True when at least one custom row with that word was removed.
        boolean isSuccess = db.delete("custom", " word = ?", new String[]{pWordEntry.getWord()}) > 0;
        db.close();
        Utility.logDebug("DBHelper", "deleteCustom successful? " + isSuccess);
        return isSuccess;
    }

    /**
     * Method to update mastered state of word
     *
     * @param masterState mastered state to store, 3 = mastered
     * @param wordId
     */
    public long updateMasteredWord(int masterState, int wordId) {
        Utility.logDebug("DBHelper", "updateMasteredWord START");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        SQLiteStatement update = db
                .compileStatement("UPDATE word set mastered = ? WHERE id = '" + wordId + "'");

        // Returns the number of rows changed, 0 when no word has this id.
        update.bindLong(1, masterState);
        long row = update.executeUpdateDelete();
        db.close();
        Utility.logDebug("DBHelper", "updateMasteredWord END");
        return row;
    }

    /**
     * Method to update mastered state of words to pState in word table for item pLevelType and pLevel
     *
     * @param pLevel
     * @param pLevelType
     * @param pState     mastered state to store, 3 = mastered
     */
    public long updateMasteredWordsByLevel(int pLevel, int pLevelType, int pState) {
        Utility.logDebug("DBHelper", "updateMasteredWordsByLevel START level " + pLevel + ", levelType " + pLevelType +
                ", masterStatus " + pState);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        // Gives every word of that level and type the same mastered state in one statement and
        // returns how many rows changed.
        SQLiteStatement update = db.compileStatement("UPDATE word SET mastered = " + pState +
                " WHERE levels = " + pLevel + " AND leveltype = " + pLevelType);
        long rowUpdated = update.executeUpdateDelete();
        db.close();
        Utility.logDebug("DBHelper", "updateMasteredWordsByLevel END " + rowUpdated);
        return rowUpdated;
    }

    /**
     * Writes the entry's state into heart for its word id; true only when a row changed.
     */
    public boolean updateWordHeart(WordEntry pWordEntry) {
        Utility.logDebug("DBHelper", "updateWordsWithOnline START");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);

        SQLiteStatement update = db
                .compileStatement("UPDATE word set heart = ? WHERE id = '" + pWordEntry.getWordId() + "'");

        // A state of 1 makes the word show up in getStarredWords and resetStarWords.
        update.bindLong(1, pWordEntry.getState());
        long row = update.executeUpdateDelete();
        db.close();
        if (row > 0) {
            Utility.logDebug("DBHelper", "row updated " + row);
            return true;
        }
        Utility.logDebug("DBHelper", "updateWordsWithOnline END");
        return false;
    }

    /**
     * Method to update starred state of words
     *
     * @param pWordEntries
     * @return
     */
    public boolean updateStarWords(List<WordEntry> pWordEntries) {
        // In prepareDatabase this gets the starred list read from the old file and matches the
        // words by id in the new copy; returns true if any entry changed a row.
        Utility.logDebug("DBHelper", "updateStarWords START");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);

        boolean isUpdated = false;
        for (WordEntry wordEntry : pWordEntries) {
            SQLiteStatement update = db
                    .compileStatement("UPDATE word set heart = ? WHERE id = '" + wordEntry.getWordId() + "'");

            update.bindLong(1, wordEntry.getState());
            long row = update.executeUpdateDelete();
            if (row > 0) {
                Utility.logDebug("DBHelper", "row updated " + row);
                isUpdated = true;
            }
        }
        db.close();
        Utility.logDebug("DBHelper", "updateStarWords END");
        return isUpdated;
    }

    /**
     * Method to mark a search word as displayed as word of day.
     *
     * @param pId
     */
    public void updateWordOfDay(long pId) {
        // Sets displayed = 1 on the search row with this id; getSearchWords still returns that row
        // with the rest.
        Utility.logDebug("DBHelper", "updateWordOfDay START");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        SQLiteStatement update = db
                .compileStatement("UPDATE search set displayed = ? WHERE id = '" + pId + "'");

        update.bindLong(1, 1);
        long row = update.executeUpdateDelete();
        if (row > 0)
            Utility.logDebug("DBHelper", "row updated " + row);
        db.close();
        Utility.logDebug("DBHelper", "updateWordOfDay END");
    }

}
