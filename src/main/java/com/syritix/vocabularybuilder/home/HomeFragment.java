/*
 * Shows the top-level sections as cards and routes a tapped card either to a LevelFragment or to
 * billing. A progress list arrives through newInstance's arguments or saved state. buildItems
 * turns it into one HomeItem per label, with completed and total counts taken from
 * ProgressCounter. setupAdapter hands those items to a HomeCardAdapter, which calls back through
 * the HomeHost methods. mode is read from the arguments and chooses the card labels, the analytics
 * events and whether the next fragment goes on the back stack.
 */
package com.syritix.vocabularybuilder.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syritix.vocabularybuilder.ActivityHome;
import com.syritix.vocabularybuilder.MyApplication;
import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.HomeCardAdapter;
import com.syritix.vocabularybuilder.alert.HomeHost;
import com.syritix.vocabularybuilder.alert.HomeItem;
import com.syritix.vocabularybuilder.alert.ProgressCounter;
import com.syritix.vocabularybuilder.alert.ProgressHolder;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.level.LevelFragment;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements HomeHost {
    private RecyclerView recyclerView;
    private List<Object> adapterItems;
    private int mode;
    private RecyclerView.Adapter adapter;
    private ArrayList<ProgressHolder> progressList;

    /**
     * Returns null for a null or empty list, so callers must check the result before showing it.
     */
    public static Fragment newInstance(ArrayList<ProgressHolder> progress, int mode) {
        if(progress == null || progress.size() == 0){
            return null;
        }

        Fragment fragment = new HomeFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("progressdb", progress);
        bundle.putInt("mode", mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Arguments win over saved state; when only saved state supplies the list, mode keeps its
        // default of 0.
        if(bundle != null && bundle.containsKey("progressdb")){
            this.progressList = bundle.getParcelableArrayList("progressdb");
            this.mode = bundle.getInt("mode");
        } else if(savedInstanceState != null && savedInstanceState.containsKey("progressdb")) {
            this.progressList = savedInstanceState.getParcelableArrayList("progressdb");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        // Items are built before setupAdapter because the adapter is handed the adapterItems list,
        // which would still be null on the first view creation.
        buildItems();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        setupAdapter();
        return rootView;
    }

    private void setupAdapter() {
        // Before onCreateView has run there is no RecyclerView, so this does nothing until the
        // view exists.
        if(recyclerView != null){
            adapter = new HomeCardAdapter(this, adapterItems, mode);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Requires a non-null argument, since its size is logged, and a progressList already set in
     * onCreate. The contents are refilled in place, and buildItems refills the same adapterItems
     * instance the adapter holds, so notifyDataSetChanged is enough to refresh the cards.
     */
    public void setProgressList(ArrayList<ProgressHolder> progressList) {
        Utility.logDebug("HomeFragment", "setProgressArrayList size " + progressList.size());
        this.progressList.clear();
        this.progressList.addAll(progressList);
        buildItems();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void buildItems() {
        // buildItems uses getActivity and getResources, so it may run only while the fragment is
        // attached to an ActivityHome.
        ProgressCounter progressCounter = new ProgressCounter(progressList);
        // prepare item label names
        String[] labels = getResources().getStringArray(R.array.home_array);
        MyApplication application = (MyApplication) getActivity().getApplication();
        String appName = application.appName;
        // The ads label array replaces the default only when every one of the four checks passes.
        // Whichever array is chosen, a card becomes the upgrade card only if its label text equals
        // home_item4.
        if(Utility.shouldShowAds(getContext()) && ((ActivityHome)getActivity()).isBillingRead()
                && !TextUtils.isEmpty(appName) && Utility.config.isBillingEnabled()) {
            labels = getResources().getStringArray(R.array.home_array_ads);
        }

        // label of the upgrade item
        String upgradeLabel = getString(R.string.home_item4);

        // prepare list for recycler view adapter
        if(adapterItems == null){
            // The list is created once and cleared on later calls so an adapter already holding it
            // sees the new items.
            adapterItems = new ArrayList<>();
        } else {
            adapterItems.clear();
        }

        // The pattern is formatted with the completed count first and the total second.
        String DESCRIPTION_PATTERN = getString(R.string.progress_text);

        // Becomes 1 once the upgrade label has been passed, shifting the section index of every
        // later card.
        int shouldSkip = 0;
        for (int i = 0; i < labels.length; i++) {
            HomeItem item = new HomeItem();
            // Type 2 is the default card type; the upgrade card switches to type 1.
            item.setItemType(2);
            item.setTitle(labels[i]);
            if (labels[i].equals(upgradeLabel)) {
                item.setVisible(false);
                item.setSubtitle(String.format(getString(R.string.unlock_features), appName));
                item.setLabel(getString(R.string.buy_now));
                item.setItemType(1);
                shouldSkip = 1;
            } else {
                // items after the upgrade item map to one section lower
                int itemIndex = (i + 1);
                // With labels A, B, upgrade and C, the card indices map to sections 1, 2 and 3: A
                // at index 0 gives 1, B at index 1 gives 2, the upgrade card is skipped, and C at
                // index 3 gives 4 - 1 = 3.
                itemIndex = shouldSkip == 1?itemIndex-shouldSkip:itemIndex;
                int total = progressCounter.countByType(itemIndex);
                int completed = progressCounter.countDoneByType(itemIndex);
                item.setSubtitle(String.format(DESCRIPTION_PATTERN, completed, total));
                // The bar's maximum is the section's total and its progress the completed count,
                // so 3 of 12 fills a quarter.
                item.setMaxProgress(progressCounter.countByType(itemIndex));
                item.setProgress(progressCounter.countDoneByType(itemIndex));
                // Modes other than 0 and 3 leave the card label unset.
                if(mode == 0) {
                    item.setLabel(getString(R.string.learn_this_section));
                } else if(mode == 3) {
                    item.setLabel(getString(R.string.take_test_for));
                }
            }

            // The level number is the raw label index, not the shifted section index; startLevel
            // switches on this value.
            item.setLevelNumber(i);
            adapterItems.add(item);
        }
    }

    @Override
    public void startLevel(int actionId, HomeItem item) {
        ActivityHome activityHome = (ActivityHome) getActivity();
        Fragment nextFragment;
        boolean shouldSaveStack = false;
        int analytics = R.string.firebase_event_home_cta_basic;
        // Indices 0 to 3 are handled; any other level number opens nothing but still reports the
        // default basic analytics event below.
        switch (item.getLevelNumber()) {
            case 0://beginner
                if(this.mode == 0){
                    analytics = R.string.firebase_event_home_cta_basic;
                } else {
                    analytics = R.string.firebase_event_test_cta_basic;
                }

                shouldSaveStack = this.mode == 0;
                nextFragment = LevelFragment.newInstance(1, mode);
                // The setFragment flag is 15 when the fragment should go on the back stack, which
                // happens only in mode 0, and 16 otherwise.
                activityHome.setFragment(nextFragment, shouldSaveStack?15:16);
                break;
            case 1://intermediate or upgrade

                // Index 1 can hold either the upgrade card or a level card, so the title decides
                // between billing and opening level 2.
                if(item.getTitle().equals(getString(R.string.home_item4))){
                    analytics = R.string.firebase_event_home_cta_purchase;
                    activityHome.processBilling();
                } else {
                    if(this.mode == 0){
                        analytics = R.string.firebase_event_home_cta_intermediate;
                    } else {
                        analytics = R.string.firebase_event_test_cta_intermediate;
                    }
                    shouldSaveStack = this.mode == 0;
                    nextFragment = LevelFragment.newInstance(2, mode);
                    activityHome.setFragment(nextFragment, shouldSaveStack?15:16);
                }
                break;
            case 2:
                // At index 2 the card titled home_item2 opens level 2 and any other card opens
                // level 3.
                if (item.getTitle().equals(getString(R.string.home_item2))) {
                    nextFragment = LevelFragment.newInstance(2, mode);
                } else {
                    nextFragment = LevelFragment.newInstance(3, mode);
                }
                shouldSaveStack = this.mode == 0;
                activityHome.setFragment(nextFragment, shouldSaveStack?15:16);
                if(this.mode == 0){
                    analytics = R.string.firebase_event_home_cta_advance;
                } else {
                    analytics = R.string.firebase_event_test_cta_advance;
                }
                break;
            case 3:
                if(this.mode == 0){
                    analytics = R.string.firebase_event_home_cta_advance;
                } else {
                    analytics = R.string.firebase_event_test_cta_advance;
                }
                shouldSaveStack = this.mode == 0;
                nextFragment = LevelFragment.newInstance(3, mode);
                activityHome.setFragment(nextFragment, shouldSaveStack?15:16);
                break;
        }
        // Reported for every tap, including the billing case; the screen name depends on mode.
        Utility.notifyActivityTab(analytics, mode==0?"HomeFragment":"HomeFragment_ModeTest", getActivity());
    }

    /**
     * Footer labels are not changed here; buildItems has already set each card's label.
     */
    @Override
    public void setFooterLabel(ProgressHolder progressHolder, HomeItem item, int index, int lastIndex) {

    }

    @Override
    public int indexOfProgress(ProgressHolder progressHolder) {
        return 0;
    }

    @Override
    public void openWordList(int type, HomeItem item) {
        // The type argument is passed on as startLevel's actionId, which startLevel does not read,
        // so both callbacks behave the same.
        startLevel(type, item);
    }

    @Override
    public void showProgressDialog(int progressLabelRes) {

    }

    @Override
    public MyApplication getApp() {
        // The cast holds only while the fragment is attached to an activity whose application is
        // MyApplication.
        return (MyApplication) getActivity().getApplication();
    }

    @Override
    public ActivityHome getHomeActivity() {
        return (ActivityHome) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the list so onCreate can restore it when no arguments carry it.
        outState.putParcelableArrayList("progressdb", progressList);
    }
}
