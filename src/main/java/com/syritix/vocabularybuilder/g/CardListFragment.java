/*
 * Shows a vertical list of progress cards built from a HomeItem list passed through the fragment
 * arguments. onCreate reads the list, and onCreateView inflates the RecyclerView, where
 * setupAdapter fills in each item's title, subtitle and label before handing the list to
 * MasteredAdapter with this fragment as click listener. A card tap either shows a locked dialog or
 * asks ActivityHome to start a loader for a test case chosen by level. A footer tap opens
 * ActivityTest once enough words are mastered.
 */
package com.syritix.vocabularybuilder.g;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syritix.vocabularybuilder.ActivityHome;
import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.HomeItem;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.test.ActivityTest;

import java.util.ArrayList;
import java.util.List;

/**
 * CardListFragment, a fragment that contains a list of various HomeItem
 */
public class CardListFragment extends Fragment implements CardActionListener {

    private static final String DATA = "data";
    private List<HomeItem> items;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    /**
     * Returns null when items is null, so callers must check; otherwise the list is copied into an
     * ArrayList so it can be stored as parcelable arguments.
     */
    public static Fragment newInstance(List<HomeItem> items) {
        Fragment fragment = new CardListFragment();
        Bundle args = new Bundle();
        if (items != null) {
            args.putParcelableArrayList(DATA, new ArrayList<>(items));
            fragment.setArguments(args);
            return fragment;
        } else {
            return null;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are checked first; the saved-state bundle is consulted only if the arguments
        // lack DATA.
        if (args != null && args.containsKey(DATA)) {
            this.items = args.getParcelableArrayList(DATA);
        } else if (savedInstanceState != null && savedInstanceState.containsKey(DATA)) {
            this.items = savedInstanceState.getParcelableArrayList(DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        setupAdapter();
        return view;
    }

    private void setupAdapter() {
        // The adapter is attached only when both the view and the list exist; with no items the
        // RecyclerView stays empty.
        if (recyclerView != null && this.items != null) {
            initItems();
            adapter = new MasteredAdapter(this, items);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Pairs the i-th title of the home_array resource with the i-th item, so the item list must
     * hold at least as many entries as the array. Type 2 is the only view type MasteredAdapter
     * creates a holder for.
     */
    private void initItems() {
        String titles[] = getActivity().getResources().getStringArray(R.array.home_array);
        for (int i = 0; i < titles.length; i++) {
            HomeItem item = items.get(i);
            item.setItemType(2);
            item.setTitle(titles[i]);
            // The subtitle is progress_mastered_text filled with progress and maxProgress, for
            // example 12 and 50.
            item.setSubtitle(getString(R.string.progress_mastered_text, item.getProgress(), item.getMaxProgress()));
            // The label depends on whether any word is mastered; the adapter shows it on the
            // footer only once progress reaches 10.
            if (item.getProgress() > 0) {
                item.setLabel(getString(R.string.take_test_for));
            } else {
                item.setLabel(getString(R.string.text_no_mastered_word));
            }
        }
    }

    @Override
    public void onItemClick(int position, HomeItem item) {
        // With zero progress there is nothing to test, so a locked dialog is shown instead of
        // starting a loader.
        if (item.getProgress() == 0) {
            Utility.showDialog(getActivity(),getFragmentManager(),getString(R.string.text_locked),getString(R.string.text_no_mastered_word),getString(R.string.ok),null,120);
        } else {
            // test case depends on the item's level
            int testCase = 12;

            int easyProg = items.get(0).getProgress();
            // Level 1 maps to case 13, level 2 to case 14, and any other level keeps 12; for
            // example a level 2 card calls startLoader(14).
            if (item.getLevelNumber() == 1) {
                testCase = 13;
                easyProg = items.get(0).getProgress();
            } else if (item.getLevelNumber() == 2) {
                testCase = 14;
                easyProg = items.get(0).getProgress();
            }
            ((ActivityHome) getActivity()).startLoader(testCase);
        }
    }

    @Override
    public void onFooterClick(int position, HomeItem item) {
        // The footer test needs at least 10 mastered words, matching the adapter rule that hides
        // the footer below 10; for example progress 9 shows the locked dialog.
        if (item.getProgress() > 9) {
            startActivity(ActivityTest.createIntent(getContext(), item.getLevelNumber(), -1, -1, item.getMaxProgress(),null));
        } else {
            Utility.showDialog(getActivity(),getFragmentManager(),getString(R.string.text_locked),getString(R.string.text_min_mastered_words),getString(R.string.ok),null,120);
              }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the default fragment state is saved here.
        super.onSaveInstanceState(outState);
    }


}
