/*
 * Contract between LevelFragment and its presenter. It holds the progress-derived card list, the
 * selected item, level type, section id and mode, and starts a load for a tapped card through the
 * given loader callbacks.
 */
package com.syritix.vocabularybuilder.level;

import android.support.v4.app.LoaderManager;

import com.syritix.vocabularybuilder.alert.HomeItem;
import com.syritix.vocabularybuilder.alert.ProgressHolder;

import java.util.List;

public interface LevelModel {
    void updateProgress(List<ProgressHolder> data);

    void setPendingStart(boolean flag);
    void reset();
    void startLoader(HomeItem homeItem, boolean loadWordsOnly, LoaderManager.LoaderCallbacks<LevelLoader.Result> loadCallback);
    boolean isReady();

    int getSectionId();

    int getLevelType();

    int getMode();

    ProgressHolder getSelectedItem();
    List<Object> getWordList();
}
