package com.syritix.vocabularybuilder.auth;

import android.content.Context;

import com.google.gson.Gson;
import com.syritix.vocabularybuilder.alert.DatabaseHelper;
import com.syritix.vocabularybuilder.alert.ProgressHolder;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Prepare a JSON file from current tabs progress, custom and starred words.
 */
public class ProgressSnapshot {

    private List<ProgressHolder> words;
    private List<WordEntry> customWords;
    private List<String> starWords;
    private boolean syncEnabled;

    /**
     * Collect the open level progress, the custom words and the starred words from the
     * local database and serialize this snapshot to JSON.
     *
     * @return progressJson - required to start a Firebase Storage Service
     */
    public String toJson(Context context) {

        try {
            DatabaseHelper dbHelper = Utility.getDatabase(context);
            List<ProgressHolder> progressList;
            progressList = dbHelper.getProgressList(null, null);
            words = new ArrayList<>();
            for (ProgressHolder progressHolder : progressList) {
                if (progressHolder.isLevelOpen())
                    this.words.add(progressHolder);
            }

            // GET CUSTOM WORD LIST
            customWords = dbHelper.getCustomWords();

            List<WordEntry> starList = dbHelper.getStarredWords();
            if (starList != null && starList.size() > 0) {
                starWords = new ArrayList<>();
                for (WordEntry e : starList) {
                    starWords.add(e.getWord());//add only word
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utility.reportException(e, "ProgressJSON", "getProgressJSON " + e.getMessage());
        }
        syncEnabled = Utility.shouldShowAds(context);
        Gson gson = new Gson();
        return gson.toJson(this);
    }


    public List<ProgressHolder> getWords() {
        return words;
    }

    public List<WordEntry> getCustomWords() {
        return customWords;
    }

    public List<String> getStarWords() {
        return starWords;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }
}
