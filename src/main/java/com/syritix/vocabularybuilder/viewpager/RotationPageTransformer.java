/*
 * Tilts each ViewPager page about its vertical axis by -20 degrees per page of offset, e.g. -10 at
 * position 0.5.
 */
package com.syritix.vocabularybuilder.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

public class RotationPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        final float rotation = -20f * position;
        view.setRotationY(rotation);
    }
}
