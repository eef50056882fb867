/*
 * Contract between the home card list and the screen that owns it. The host supplies the
 * application, home activity and Android managers, and handles what cards trigger, such as
 * starting a level or opening a word list.
 */
package com.syritix.vocabularybuilder.alert;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;

import com.syritix.vocabularybuilder.ActivityHome;
import com.syritix.vocabularybuilder.MyApplication;

public interface HomeHost {
    void showProgressDialog(int titleRes);

    void startLevel(int levelNumber, HomeItem homeItem);

    void setFooterLabel(ProgressHolder progressHolder, HomeItem homeItem, int index, int lastIndex);

    MyApplication getApp();

    LoaderManager getLoaderManager();

    ActivityHome getHomeActivity();

    FragmentManager getFragmentManager();

    void openWordList(int levelNumber, HomeItem homeItem);

    int indexOfProgress(ProgressHolder progressHolder);
}
