/*
 * One level's progress record: read from a database cursor by column name, or rebuilt from a
 * Parcel. Int flags are exposed as booleans, where only 1 means true. ProgressCounter groups these
 * by level type and test state.
 */
package com.syritix.vocabularybuilder.alert;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class ProgressHolder implements Parcelable {
    private int progressId;
    private int level;
    private int score;
    private int maxScore;
    /**
     * A count compared against wordCount, unlike testDone and levelOpen, which are 0/1 flags.
     */
    private int completed;
    private int testDone;
    private int levelOpen;
    private int wordCount;
    private int masterCount;
    private int levelType;

    public ProgressHolder() {

    }

    /**
     * Columns are looked up by name, so their order in the query does not matter. If a read
     * throws, the exception is reported and logged, and the fields not yet set keep their default
     * 0; for example, a failure while reading testdone leaves testDone, levelOpen, wordCount and
     * masterCount at 0.
     */
    public ProgressHolder(Cursor cursor) {
        try {
            setProgressId(cursor.getInt(cursor.getColumnIndex("id")));
            setLevel(cursor.getInt(cursor.getColumnIndex("levels")));
            setScore(cursor.getInt(cursor.getColumnIndex("score")));
            setMaxScore(cursor.getInt(cursor.getColumnIndex("maxscore")));
            setLevelType(cursor.getInt(cursor.getColumnIndex("leveltype")));
            setCompleted(cursor.getInt(cursor.getColumnIndex("completed")));
            setTestDone(cursor.getInt(cursor.getColumnIndex("testdone")));
            setLevelOpen(cursor.getInt(cursor.getColumnIndex("levelopen")));
            setWordCount(cursor.getInt(cursor.getColumnIndex("wordscount")));
            setMasterCount(cursor.getInt(cursor.getColumnIndex("mastercount")));

        } catch (Exception e) {
            Utility.reportException(e, "ProgressHolder", "Exception in ProgressHolder");
            Utility.logError("ProgressHolder", e.getMessage());
        }

    }

    /**
     * Fields are read in the order writeToParcel writes them, with levelType fifth.
     */
    public ProgressHolder(Parcel in) {
        this.progressId = in.readInt();
        this.level = in.readInt();
        this.score = in.readInt();
        this.maxScore = in.readInt();
        this.levelType = in.readInt();
        this.completed = in.readInt();
        this.testDone = in.readInt();
        this.levelOpen = in.readInt();
        this.wordCount = in.readInt();
        this.masterCount = in.readInt();
    }

    /**
     * A raw Creator; the Parcelable machinery finds it through this static field.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ProgressHolder createFromParcel(Parcel in) {
            return new ProgressHolder(in);
        }

        @Override
        public ProgressHolder[] newArray(int size) {
            return new ProgressHolder[size];
        }
    };

    public int getProgressId() {
        return progressId;
    }

    public void setProgressId(int progressId) {
        this.progressId = progressId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
    }

    public int getLevelType() {
        return levelType;
    }

    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    /**
     * True only when completed equals wordCount: 20 of 20 gives true, 19 of 20 gives false, and a
     * fresh object with both at 0 also gives true.
     */
    public boolean isFullyCompleted() {
        if(completed == wordCount) {
            return true;
        }

        return false;
    }

    public void setTestDone(int testDone) {
        this.testDone = testDone;
    }

    public int getTestDone() {
        return testDone;
    }

    public void setLevelOpen(int levelOpen) {
        this.levelOpen = levelOpen;
    }

    /**
     * Only exactly 1 counts as done, so 0 or 2 both give false.
     */
    public boolean isTestDone() {
        if(testDone == 1) {
            return  true;
        }

        return false;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    public int getLevelOpen() {
        return levelOpen;
    }

    public void setMasterCount(int masterCount) {
        this.masterCount = masterCount;
    }

    /**
     * Same rule as isTestDone: only exactly 1 means open.
     */
    public boolean isLevelOpen() {
        if(levelOpen == 1) {
            return true;
        }

        return false;
    }

    public int getWordCount() {
        return wordCount;
    }

    public int getMasterCount() {
        return masterCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.progressId);
        dest.writeInt(this.level);
        dest.writeInt(this.score);
        dest.writeInt(this.maxScore);
        dest.writeInt(this.levelType);
        dest.writeInt(this.completed);
        dest.writeInt(this.testDone);
        dest.writeInt(this.levelOpen);
        dest.writeInt(this.wordCount);
        dest.writeInt(this.masterCount);
    }

    @Override
    public String toString() {
        // Labels testDone as done, levelOpen as open and wordCount as count.
        return "ProgressHolder{" +
                "id=" + progressId +
                ", level=" + level +
                ", score=" + score +
                ", maxScore=" + maxScore +
                ", levelType=" + levelType +
                ", completed=" + completed +
                ", done=" + testDone +
                ", open=" + levelOpen +
                ", count=" + wordCount +
                ", masterCount=" + masterCount +
                '}';
    }
}
