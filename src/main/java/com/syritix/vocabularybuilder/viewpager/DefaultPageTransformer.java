package com.syritix.vocabularybuilder.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DefaultPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        // Leaves each page as the pager lays it out.
    }
}
