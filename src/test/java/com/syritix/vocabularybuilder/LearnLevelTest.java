package com.syritix.vocabularybuilder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.syritix.vocabularybuilder.viewpager.ActivityViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LearnLevelTest {

    @Test
    public void explore() {
        ActivityController<ActivityHome> c = AppDriver.startHome();
        ActivityHome home = c.get();
        View root = home.getWindow().getDecorView();
        RecyclerView rv = root.findViewById(R.id.recyclerView);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fragmentRelativeLayout).performClick();
        AppDriver.waitUntil(() -> AppDriver.texts(home.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("Level")), 20000);
        System.out.println("LEVELS " + AppDriver.texts(home.getWindow().getDecorView()));
        RecyclerView lv = (RecyclerView) home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof com.syritix.vocabularybuilder.level.LevelFragment).findFirst().get().getView().findViewById(R.id.recyclerView);
        lv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fragmentRelativeLayout).performClick();
        AppDriver.waitUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null, 20000);
        Intent i = shadowOf(home).getNextStartedActivityForResult().intent;
        System.out.println("INTENT " + i + " " + i.getExtras());
        ActivityController<ActivityViewPager> pc = Robolectric.buildActivity(ActivityViewPager.class, i).setup();
        ActivityViewPager p = pc.get();
        AppDriver.waitUntil(() -> true, 1000);
        System.out.println("PAGER " + AppDriver.texts(p.getWindow().getDecorView()));
        android.support.v4.view.ViewPager vp = p.findViewById(R.id.viewpager);
        for (int k = 1; k <= 6; k++) { vp.setCurrentItem(k); AppDriver.waitUntil(() -> true, 100);
        System.out.println("PAGE " + k + AppDriver.texts(vp)); }
    }
}
