/*
 * Declares what the word pager adapter calls on its host: context, highlight color, favorite
 * permission, ads, purchase prompt, test start and speech.
 */
package com.syritix.vocabularybuilder.viewpager;

import android.content.Context;

import com.syritix.vocabularybuilder.MyApplication;

public interface ViewPagerCallback {
    MyApplication getMyApplication();

    void setTestStarted(boolean started);

    boolean canToggleFavorite();

    Context getContext();

    int getHighlightColor();

    void showAd();

    void startTest();

    void showPurchaseDialog();

    void speakWord(int requestCode);
}
