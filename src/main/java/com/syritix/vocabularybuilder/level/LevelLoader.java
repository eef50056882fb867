/*
 * Runs one database read on a background thread and packages it in a Result, choosing the query by
 * the loader's id. Id 2 reads the progress list, ids 3 and 6 read words for a level or the starred
 * words, and ids 12 to 14 read mastered words. The constructor's level type, section id and mode
 * matter only to the word query. An exception in the chosen query is reported and logged and the
 * loader delivers null, as it does for an unknown id.
 */
package com.syritix.vocabularybuilder.level;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.syritix.vocabularybuilder.alert.DatabaseHelper;
import com.syritix.vocabularybuilder.alert.ProgressHolder;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;

import java.util.Collections;
import java.util.List;

public class LevelLoader extends AsyncTaskLoader {
    private int levelType;
    private int sectionId;

    @Override
    public Object loadInBackground() {
        // Returned as Object because the loader extends the raw AsyncTaskLoader type.
        return buildResult();
    }

    private int mode;
    private DatabaseHelper repository;

    public LevelLoader(Context context, DatabaseHelper repository, int levelType, int sectionId, int mode) {
        super(context);
        this.repository = repository;
        this.levelType = levelType;
        this.sectionId = sectionId;
        this.mode = mode;
    }

    public Result buildResult(){
        Result result = null;
        try {
            // The id is the one the LoaderManager gave this loader, which lets one class serve
            // several queries.
            int loaderId = getId();
            switch (loaderId) {
                case 2:
                    result = loadProgressResult();
                    break;
                case 3:
                case 6:
                    result = loadWordsResult();
                    break;
                case 12:
                case 13:
                case 14:
                    result = loadSectionResult(getId());
                    break;
            }
        } catch (Exception e) {
            Utility.reportException(e, "LevelAsyncLoader", "Exception in loadInBackground ");
            Utility.logError("LevelAsyncLoader", e.getMessage());
        }
        return result;
    }

    @Override
    protected void onStartLoading() {
        // Starts a load only when the loader is started and its takeContentChanged check passes.
        if(takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels any load that is running.
        cancelLoad();
    }

    private Result loadSectionResult(int type) {
        List<WordEntry> result;
        int sectionType;
        // Ids 12, 13 and 14 map to section types 0, 1 and 2; the query adds 1, so id 14 reads
        // mastered words for 3.
        switch (type){
            case 13:
                sectionType = 1;
                break;
            case 14:
                sectionType = 2;
                break;
            default:
                sectionType = 0;
                break;
        }
        result = repository.getMasteredWords(sectionType+1);
        // The decrypted words are stored as vocabularies, not words, so handleLoadResult's
        // getWords checks do not see them.
        result = Utility.decryptWords(result);
        Result data = new Result();
        data.setVocabularies(result);
        return data;
    }

    private Result loadProgressResult() {
        Result data = new Result();
        // A failure here is caught inside, so the caller still gets a Result whose progress is
        // null, unlike the outer catch, which yields null.
        try {
            data.setProgress(repository.getProgressList(null, null));
        } catch (Exception e) {
            Utility.reportException(e, "LevelAsyncLoader", "getProgress()");
            Utility.logError("LevelAsyncLoader", e.getMessage());
        }
        return data;
    }

    private Result loadWordsResult() {
        Result data = new Result();
        List<WordEntry> result;
        // Mode 1 ignores level and section, reads the starred words and shuffles them on each
        // load.
        if(mode == 1){
            result = repository.getStarredWords();
            if(result != null) {
                Collections.shuffle(result);
            }
        } else {
            result = repository.getWordsByLevel(sectionId, levelType);
        }
        Utility.logDebug("LevelAsyncLoader", "getWords mode "+mode+", data "+result.size());
        data.setWords(Utility.decryptWords(result));
        return data;
    }

    /**
     * Each query fills one of the three lists and leaves the other two null.
     */
    public static class Result {
        private List<WordEntry> words;

        public List getProgress() {
            return progress;
        }

        public void setProgress(List progress) {
            this.progress = progress;
        }

        private List<ProgressHolder> progress;

        private List<WordEntry> vocabularies;

        public List<WordEntry> getVocabularies() {
            return vocabularies;
        }

        public void setVocabularies(List<WordEntry> vocabularies) {
            this.vocabularies = vocabularies;
        }

        public List<WordEntry> getWords() {
            return words;
        }

        public void setWords(List<WordEntry> words) {
            this.words = words;
        }
    }
}
