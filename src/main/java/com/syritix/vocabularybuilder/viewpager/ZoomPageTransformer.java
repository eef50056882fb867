package com.syritix.vocabularybuilder.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        // Shrinks each page by 15% per page of offset, down to 85%, e.g. position 0.5 gives 0.925
        // and position -1 gives 0.85.
        final float scale = Math.max(0.85f, 1f - 0.15f * Math.abs(position));
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
