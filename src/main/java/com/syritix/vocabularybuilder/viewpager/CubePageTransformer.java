package com.syritix.vocabularybuilder.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

public class CubePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        // Turns each page about the edge it shares with its neighbour, 90 degrees per page of
        // offset, e.g. position 0.5 gives 45 about the left edge and position -1 gives -90 about
        // the right edge.
        view.setPivotX(position < 0f ? view.getWidth() : 0f);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setRotationY(90f * position);
    }
}
