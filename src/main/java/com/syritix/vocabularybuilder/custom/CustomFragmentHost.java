/*
 * Lets CustomWordAdapter reach its fragment for row clicks, the mode and a Context.
 */
package com.syritix.vocabularybuilder.custom;

import android.content.Context;

public interface CustomFragmentHost {
    public void onWordClick(int position);
    public int getMode();
    public Context getContext();
}
