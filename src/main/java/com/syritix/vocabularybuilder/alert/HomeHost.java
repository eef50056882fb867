package com.syritix.vocabularybuilder.alert;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;

import com.syritix.vocabularybuilder.ActivityHome;
import com.syritix.vocabularybuilder.MyApplication;

public interface HomeHost {
    void selectSection(int sectionId);

    void startLevel(int levelNumber, HomeItem homeItem);

    void openTest(ProgressHolder progressHolder, HomeItem homeItem, int levelType, int levelNumber);

    MyApplication getApp();

    LoaderManager getLoaderManager();

    ActivityHome getActivity2();

    FragmentManager getFragmentManager();

    void openWordList(int levelNumber, HomeItem homeItem);

    int indexOfProgress(ProgressHolder progressHolder);
}
