/*
 * Runs database work for the home screen on a background thread, choosing the work by the loader's
 * id and gathering the results in one HomeData object. AsyncTaskLoader runs loadInBackground,
 * which calls buildHomeData, and deliverResult forwards results to deliverData, which passes them
 * on only while the loader is started. asyncDataHolder doubles as a cache: onStartLoading hands it
 * back without reloading for every id but 4, and reset or cancel clears it. Several ids reuse the
 * holder, so fields filled by one load can stay next to those of a later one.
 */
package com.syritix.vocabularybuilder;

import android.content.Context;

import com.syritix.vocabularybuilder.alert.DatabaseHelper;
import com.syritix.vocabularybuilder.alert.HomeItem;
import com.syritix.vocabularybuilder.alert.ProgressHolder;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;
import com.syritix.vocabularybuilder.search.SearchCursorAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeAsyncLoader extends android.support.v4.content.AsyncTaskLoader {
    private static boolean initialLoad = true;
    /**
     * Holds the latest result and is shared by the background load and the main-thread delivery;
     * releaseResources sets it back to null.
     */
    private HomeData asyncDataHolder;
    private DatabaseHelper wordDatabase;

    /**
     * The raw AsyncTaskLoader methods take Object, so these three overrides cast to HomeData and
     * hand off to the typed methods below.
     */
    @Override
    public void onCanceled(Object data) {
        handleCanceled((HomeData)data);
    }

    @Override
    public void deliverResult(Object data) {
        deliverData((HomeData) data);
    }

    @Override
    public Object loadInBackground() {
        return buildHomeData();
    }

    public HomeAsyncLoader(Context context, DatabaseHelper wordDatabase ) {
        super(context);
        this.wordDatabase = wordDatabase;
    }

    public HomeData buildHomeData(){
        Utility.logDebug("HomeAsyncLoader","loadInBackground");
        // the work to do depends on the loader id
        switch (getId()){
            case 2:
            case 9:
                loadProgressFromDb();
                break;
            case 4:
            case 5:
            case 10:
            case 12:
            case 13:
            case 14:
                loadWords(getId());
                break;
            case 7:
                loadTestWords();
                break;
            case 8:
                break;
            case 11:
                loadSampleWords();
                break;
            default:
                initDatabase();
        }

        return asyncDataHolder;
    }

    /**
     * Builds three items with level numbers 0, 1 and 2 but calls setMasteredCounts with i + 1, so
     * the database is queried for levels 1 to 3. For example, the first item has level number 0
     * and counts for level 1.
     */
    private void loadSampleWords(){
        List<HomeItem> sampleHomeItems = new ArrayList<>();
        for(int i = 0; i < 3; i++){
            HomeItem item = new HomeItem();
            item.setLevelNumber(i);
            wordDatabase.setMasteredCounts(item, i + 1);
            sampleHomeItems.add(item);
        }
        if(asyncDataHolder == null){
            asyncDataHolder = new HomeData();
        }
        asyncDataHolder.setSampleWords(sampleHomeItems);

    }

    private void loadTestWords(){
        try{
            // The saved value is read as two integers joined by '#'; for example, "3#1" gives
            // level 3 and test type 1. A null value leaves the holder untouched.
            String levelString = Utility.getLastLevel(getContext());
            if(levelString != null){
                String split[] = levelString.split("#");
                int level = Integer.parseInt(split[0]);
                int testType = Integer.parseInt(split[1]);

                ArrayList<WordEntry> words = wordDatabase.getWordsByLevel(level, testType);
                // Words are shuffled before decryption so the order changes on each load. The
                // holder is then replaced, which drops any sample or search lists from earlier
                // loads.
                Collections.shuffle(words);
                List<WordEntry> decryptedWords = Utility.decryptWords(words);
                asyncDataHolder = new HomeData();
                asyncDataHolder.setWordList(decryptedWords);
                asyncDataHolder.setProgressList(wordDatabase.getProgressList(null, null));

            }
        }catch (Exception e){
            Utility.reportException(e, "HomeAsyncLoader", "getTestWordsNProgress LOADER_ID_TAKE_TEST_PUSH");
            Utility.logError("HomeAsyncLoader", e.getMessage());
        }
    }

    /**
     * On any failure, Utility.setDbExist stores false, so code that reads that flag later can
     * treat the database as absent.
     */
    private void initDatabase(){
        Utility.logDebug("HomeAsyncLoader", "initDBOnBGThread");
        try{
            wordDatabase.prepareDatabase();
        }catch (Exception dbe){
            Utility.setDbExist(getContext(), false);
            Utility.reportException(dbe, "HomeAsyncLoader", "Exception during initDBOnBGThread DB");
            Utility.logError("HomeAsyncLoader", dbe.getMessage());
        }
    }


    private void loadProgressFromDb(){
        Utility.logDebug("HomeAsyncLoader", "loadProgressFromDB");
        // A fresh holder is created before the query, so if getProgressList throws, the result is
        // a HomeData with a null progress list rather than a null result.
        asyncDataHolder = new HomeData();

        try{
            asyncDataHolder.setProgressList(wordDatabase.getProgressList(null, null));
        } catch (Exception e) {
            Utility.reportException(e, "HomeAsyncLoader", "loadProgressFromDB()");
            Utility.logError("HomeAsyncLoader", e.getMessage());
        }
    }
    private void loadWords(int loaderId){
        List<WordEntry> data = null, masteredData = null;
        List<SearchCursorAdapter.SearchWordItem> searchWordList = null;
        switch (loaderId) {
            case 5:
                data = wordDatabase.getCustomWords();
                break;
            case 4:
                ArrayList<WordEntry> encryptedStarredWords = wordDatabase.getStarredWords();
                data = Utility.decryptWords(encryptedStarredWords);
                break;
            case 12:
            case 13:
            case 14:
                // loader ids 12..14 stand for levels 1..3
                int level = loaderId == 13 ? 1 :
                        loaderId == 14 ? 2 : 0;
                // Example: loader id 13 gives level 1 and queries mastered words for level 2.
                ArrayList<WordEntry> encryptedWordList = wordDatabase.getMasteredWords(level + 1);
                masteredData = Utility.decryptWords(encryptedWordList);
                break;
            case 10:
                searchWordList = wordDatabase.getSearchWords();
                break;
            default:
                break;
        }

        // The holder is created only if absent, so this load adds to earlier results instead of
        // replacing them.
        if(asyncDataHolder == null){
            asyncDataHolder = new HomeData();
        }

        if(data != null) {
            // Only the custom and starred lists are sorted by word; mastered and search lists keep
            // the database order.
            Utility.sortByWord(data);
            asyncDataHolder.setWordList(data);
            Utility.logDebug("HomeAsyncLoader", "getWords " + loaderId + ", data.size " + data.size());
        }

        if(searchWordList != null) {
            asyncDataHolder.setSearchWordList(searchWordList);
            Utility.logDebug("HomeAsyncLoader", "getWords " + loaderId + ", searchWordList.size " + searchWordList.size());
        }
        if(masteredData != null) {
            asyncDataHolder.setMasteredWords(masteredData);
            Utility.logDebug("HomeAsyncLoader", "getWords " + loaderId + ", masteredData.size " + masteredData.size());
        }
    }

    @Override
    protected void onStartLoading() {
        int loaderId = getId();
        Utility.logDebug("HomeAsyncLoader", "onStartLoading id " + loaderId + ", asyncDataHolder = " + asyncDataHolder);
        // With a cached holder, the result is delivered at once without a new load. Id 4 never
        // uses the cache. For id 4, or when nothing is cached, a background load starts only when
        // takeContentChanged reports a pending content change.
        if (asyncDataHolder != null && loaderId != 4) {
            deliverData(asyncDataHolder);
        }else if(takeContentChanged()){
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        Utility.logDebug("HomeAsyncLoader", "onStopLoading");
        // A load cancelled here has its result routed to onCanceled, which clears the cache.
        cancelLoad();
    }


    public void deliverData(final HomeData data) {
        Utility.logDebug("HomeAsyncLoader", "deliverResult");
        // After a reset, the result is discarded and the cache cleared. A loader that is stopped
        // but not reset also drops the result, but keeps the cache.
        if (isReset()) {
            Utility.logDebug("HomeAsyncLoader", "deliverResult isReset");
            releaseResources();
            return;
        }
        if (isStarted()) {
            Utility.logDebug("HomeAsyncLoader", "deliverResult isStarted");
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        Utility.logDebug("HomeAsyncLoader", "onReset");
        // Stopping first cancels any running load, and only then is the cache dropped.
        onStopLoading();
        releaseResources();
    }

    public void handleCanceled(final HomeData data) {
        super.onCanceled(data);
        Utility.logDebug("HomeAsyncLoader", "onCanceled");
        releaseResources();
    }

    protected void releaseResources() {
        Utility.logDebug("HomeAsyncLoader","onReleaseResources");
        asyncDataHolder = null;
    }
    /**
     * Each loader id fills only some of these fields, so callers must expect null in the rest.
     */
    public static class HomeData{
        private List<WordEntry> wordList;
        private ArrayList<ProgressHolder> progressList;
        private List<HomeItem> sampleWords;
        private List<WordEntry> masteredWords;
        private List<SearchCursorAdapter.SearchWordItem> searchWordList = null;

        public List<HomeItem> getSampleWords() {
            return sampleWords;
        }

        public List<WordEntry> getMasteredWords() {
            return masteredWords;
        }

        public void setMasteredWords(List<WordEntry> masteredWords) {
            this.masteredWords = masteredWords;
        }

        public void setSampleWords(List<HomeItem> sampleWords) {
            this.sampleWords = sampleWords;
        }

        public ArrayList getProgressList() {
            return progressList;
        }

        public void setProgressList(ArrayList progressList) {
            this.progressList = progressList;
        }

        public List<WordEntry> getWordList() {
            return wordList;
        }

        public void setWordList(List<WordEntry> wordList) {
            this.wordList = wordList;
        }

        public List<SearchCursorAdapter.SearchWordItem> getSearchWordList() {
            return searchWordList;
        }

        public void setSearchWordList(List<SearchCursorAdapter.SearchWordItem> searchWordList) {
            this.searchWordList = searchWordList;
        }
    }
}
