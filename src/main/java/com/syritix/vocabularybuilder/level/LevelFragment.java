/*
 * Shows the levels of one section as a card list and opens either the word pager or a test for the
 * tapped card. onCreate injects a LevelModel built from the level type and mode in its arguments.
 * onResume runs loader 2 to read progress, and its result fills the model and builds the adapter.
 * A tapped card goes through the model's startLoader, and results from loaders 3 and 6 then open
 * ActivityViewPager or ActivityTest. The fragment is the adapter's HomeHost, supplying footer
 * labels and progress indices, and it owns a non-cancelable progress dialog that handleLoadResult
 * dismisses after each load.
 */
package com.syritix.vocabularybuilder.level;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syritix.vocabularybuilder.ActivityHome;
import com.syritix.vocabularybuilder.MyApplication;
import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.HomeCardAdapter;
import com.syritix.vocabularybuilder.alert.HomeHost;
import com.syritix.vocabularybuilder.alert.HomeItem;
import com.syritix.vocabularybuilder.alert.ProgressHolder;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;
import com.syritix.vocabularybuilder.test.ActivityTest;
import com.syritix.vocabularybuilder.test.Question;
import com.syritix.vocabularybuilder.viewpager.ActivityViewPager;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class LevelFragment
        extends Fragment
        implements
        LoaderManager.LoaderCallbacks<LevelLoader.Result>,
        View.OnClickListener, HomeHost {

    /**
     * Filled during onCreate by the Dagger component, so it is null until onCreate has run.
     */
    @Inject
    public LevelModel model;

    private RecyclerView recyclerView;
    private HomeCardAdapter adapter;

    private ProgressDialog progressDialog;
    public LevelFragment() {
    }

    @Override
    public void onLoadFinished(Loader<LevelLoader.Result> loader, LevelLoader.Result data) {
        handleLoadResult(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<LevelLoader.Result> loader) {
    }

    /**
     * onCreate reads the same two keys back to configure the model.
     */
    public static Fragment newInstance(int level, int mode) {
        Bundle bundle = new Bundle();
        bundle.putInt("level_type", level);
        bundle.putInt("mode", mode);
        Fragment fragment = new LevelFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int levelType = 0;
        int mode = 0;
        Bundle bundle = getArguments();
        // Arguments are read first and saved state only when they lack the level type; with
        // neither, level type and mode stay 0.
        if(bundle != null && bundle.containsKey("level_type")){
            levelType = bundle.getInt("level_type");
            mode = bundle.getInt("mode");
        } else if(savedInstanceState != null && savedInstanceState.containsKey("level_type")) {
            levelType = savedInstanceState.getInt("level_type");
            mode = bundle.getInt("mode");
        }
        // Injection must finish here, before onResume starts loader 2 and before any click reaches
        // the model.
        DaggerLevelComponent
                .builder()
                .setLevelModule(new LevelPresenterFactory(this, levelType, mode))
                .build()
                .inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        // Stays up until handleLoadResult receives the progress load.
        showProgressDialog(R.string.progress_title_setup);
        RelativeLayout listFab = (RelativeLayout) rootView.findViewById(R.id.scroll_list_floating_button);
        // The scroll buttons are hidden in the shared layout by default and shown for this list;
        // both report to onClick.
        listFab.setVisibility(View.VISIBLE);
        FloatingActionButton scrollUp = (FloatingActionButton) rootView.findViewById(R.id.scrollUp);
        FloatingActionButton scrollDown = (FloatingActionButton) rootView.findViewById(R.id.scrollDown);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        scrollUp.setOnClickListener(this);
        scrollDown.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The spinner shown in onCreateView must not outlive the view.
        dismissProgressDialog();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses an existing loader 2, and forceLoad makes it read progress again on
        // every resume, so the cards refresh after returning from another screen.
        getLoaderManager().initLoader(2, null, this).forceLoad();
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until the first progress load has built the adapter.
        if (recyclerView != null && adapter != null) {
            if (view.getId() == R.id.scrollUp) {
                scrollUp();
            } else if (view.getId() == R.id.scrollDown) {
                // Scrolling down clamps against the word list's size, so it needs that list.
                if(model.getWordList() != null) {
                    scrollToIndex(true);
                }
            }
        }
    }

    private void scrollUp() {
        int currentPosition = adapter.getSelectedPosition();
        int nextPosition = currentPosition - Utility.config.getLevellistscrollamount();
        Utility.logDebug("LevelFragment", "currentPosition " + currentPosition + ", nextPosition " + nextPosition);
        // With the selected position at 3 and a scroll amount of 5, the target is -2 and is
        // clamped to 0.
        nextPosition = nextPosition <= 0 ? 0 : nextPosition;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        layoutManager.scrollToPosition(nextPosition);
    }

    private void scrollToIndex(boolean isScrollDown) {
        if(adapter != null && recyclerView != null) {
            // Without scrolling down, the list jumps to the first unlocked card; setupAdapter uses
            // this after each progress load.
            int position = adapter.findFirstUnlockedPosition();
            if(isScrollDown){
                position = getScrollDownPosition();
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            layoutManager.scrollToPosition(position);
        }
    }

    private int getScrollDownPosition() {
        int currentPosition = adapter.getSelectedPosition();
        // With the selected position at 8, a scroll amount of 5 and 10 cards, 13 is clamped to 9.
        int nextPosition = currentPosition + Utility.config.getLevellistscrollamount();
        Utility.logDebug("LevelFragment", "currentPosition " + currentPosition + ", nextPosition " + nextPosition);
        // A result at or beyond the list end is clamped to the last index.
        return nextPosition >= model.getWordList().size() ? model.getWordList().size()-1 : nextPosition;
    }

    public void startPagerActivity(List<WordEntry> vocabularyHolders) {
        // Nothing happens unless the model is ready; pending start is cleared only after the pager
        // actually starts.
        if(model.isReady()) {
            Utility.notifyActivityTab(R.string.firebase_event_level_cta, "LevelFragment", getActivity());
            ProgressHolder progressHolder = model.getSelectedItem();
            // The request goes through the activity's startActivityForResult with code 101, so the
            // result is delivered to the activity, not to this fragment.
            if(progressHolder != null && !isEmptyList(vocabularyHolders))
                getActivity().startActivityForResult(
                        ActivityViewPager.createIntent(
                                getContext(),
                                model.getLevelType(),
                                model.getSectionId(),
                                0, //skip
                                progressHolder.getProgressId(), //progress id
                                progressHolder.getMaxScore(),
                                progressHolder.getCompleted(),
                                progressHolder.isTestDone(),
                                vocabularyHolders,
                                null
                                ),
                        101);
            else {
                // The report says which input was missing, and returning here skips both the
                // transition and clearing the pending start.
                Utility.reportException(new NullPointerException(), "LevelFragment", "Exception in startPagerActivity getActivityTestIntent "+(isEmptyList(vocabularyHolders)?"vocabularyHolders is null":"getProgressHolder is null"));
                return;
            }

            getActivity().overridePendingTransition(R.anim.activity_on_from_right, R.anim.activity_off_to_left);
            model.setPendingStart(false);
        }
    }

    private boolean isEmptyList(List<WordEntry> vocabularyHolders) {
        return vocabularyHolders == null || vocabularyHolders.size() == 0;
    }

    public void startTestActivity(List<Question> qaHoldersList) {
        // A model that is not ready also falls to the else branch, so the user sees the retry
        // toast.
        if (model.isReady() && qaHoldersList != null && qaHoldersList.size() > 0) {
            if (model.getMode() == 0) {
                Utility.notifyActivityTab(R.string.firebase_event_level_cta_test, "LevelFragment", getActivity());
            } else if (model.getMode() == 3) {
                Utility.notifyActivityTab(R.string.firebase_event_test_cta_level_select, "LevelFragment_ModeTest", getActivity());
            }
            // The shuffle reorders the caller's list in place.
            Collections.shuffle(qaHoldersList);
            Intent intent = ActivityTest.createIntent(getContext(), model.getLevelType(), model.getSectionId(), model.getSelectedItem().getProgressId(), model.getSelectedItem().getMaxScore(), qaHoldersList);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_on_from_right, R.anim.activity_off_to_left);
            model.setPendingStart(false);
        } else {
            Utility.showToast(getContext(), getString(R.string.ops_try_again));
            Utility.reportException(new NullPointerException(), "LevelFragment", "startTestActivity, qaHoldersList is null, mode " + model.getMode());
        }
    }

    @Override
    public int indexOfProgress(ProgressHolder progressHolder) {
        // Mode 0 uses the completed count as the card's index and every other mode uses the
        // maximum score.
        return (model.getMode() == 0) ?
                progressHolder.getCompleted() :
                progressHolder.getMaxScore();
    }

    @Override
    public void setFooterLabel(ProgressHolder progressHolder, HomeItem item, int index, int lastIndex) {
        int labelRes;
        // The checks run in order: a closed level is locked, an open level with nothing completed
        // shows start (or locked outside mode 0), then mastered, then a test label for fully
        // completed levels, and the remaining partly completed levels show continue (or locked
        // outside mode 0).
        if(progressHolder.isLevelOpen()){
            if(progressHolder.getCompleted() == 0){
                labelRes = model.getMode() == 0?R.string.footer_text_start:R.string.text_locked;
                item.setLabel(getString(labelRes));
            } else if(progressHolder.isTestDone()) {
                item.setLabel(getString(R.string.footer_text_mastered));
            } else if(progressHolder.isFullyCompleted()) {
                // The final-test label is shown only on the last level's row.
                if(index == lastIndex){
                    labelRes = R.string.take_last_test;
                } else {
                    labelRes = R.string.take_test;
                }
                item.setLabel(getString(labelRes));
            } else if(!progressHolder.isTestDone()){
                if(model.getMode() == 0){
                    labelRes = R.string.footer_text_continue;
                } else {
                    labelRes = R.string.text_locked;
                }
                item.setLabel(getString(labelRes));
            }
        } else {
            item.setLabel(getString(R.string.text_locked));
        }
    }

    @Override
    public void startLevel(int levelNumber, HomeItem item) {
        // startLevel and openWordList differ only in the loadWordsOnly flag passed to the model.
        model.startLoader(item, false, this);
    }

    @Override
    public void openWordList(int levelNumber, HomeItem item) {
        model.startLoader(item, true, this);
    }

    @Override
    public MyApplication getApp() {
        return (MyApplication)getActivity().getApplication();
    }

    @Override
    public ActivityHome getHomeActivity() {
        return (ActivityHome) getActivity();
    }

    @Override
    public Loader<LevelLoader.Result> onCreateLoader(int id, Bundle args) {
        if (id == 2) {
            // The progress query ignores level, section and mode, so -1 is passed for each;
            // loaders 3 and 6 use the model's current selection, and any other id gets no loader.
            return new LevelLoader(getContext(), Utility.getDatabase(getContext()), -1, -1, -1);
        } else if (id == 3 ||
                id == 6) {
            return new LevelLoader(getContext(), Utility.getDatabase(getContext()), model.getLevelType(), model.getSectionId(), model.getMode());
        }
        return null;
    }
    public void handleLoadResult(Loader<LevelLoader.Result> loader, LevelLoader.Result data){
        // Null data is only reported; in every case the dialog is dismissed at the end.
        if(data != null){
            int loaderId = loader.getId();
            switch (loaderId) {
                case 2:
                    // Progress is stored and the model reset before setupAdapter reads the word
                    // list, so the new adapter reflects the fresh progress.
                    model.updateProgress(data.getProgress());
                    model.reset();
                    setupAdapter();
                    break;
                case 3:
                    if(data.getWords() != null && data.getWords().size() > 0){
                        startPagerActivity(data.getWords());//these are vocab holders
                    } else {
                        Utility.reportException(new NullPointerException(), "LevelFragment", "onLoadFinished, data.getVocabularyHolderList is null, LOADER_ID_GET_WORDS, mode " + model.getMode());
                    }
                    break;
                case 6:
                    if(data.getWords() != null && data.getWords().size() > 0){
                        startTestActivity(Utility.createQuestions(data.getWords(), getContext()));//these are qa holders
                    } else {
                        Utility.reportException(new NullPointerException(), "LevelFragment", "onLoadFinished, data.getVocabularyHolderList is null, LOADER_ID_GET_TEST_WORDS, mode " + model.getMode());
                    }
                    break;
            }
        } else {
            Utility.reportException(new NullPointerException(), "LevelFragment", "onLoadFinished, data is null, loader.getId() " + loader.getId() + ", mode " + model.getMode());
        }
        dismissProgressDialog();
    }

    private void setupAdapter() {
        if(recyclerView != null) {
            // A new adapter is built on every progress load, then the list scrolls to the first
            // unlocked card.
            adapter = new HomeCardAdapter(this, model.getWordList(), model.getMode());
            recyclerView.setAdapter(adapter);
            scrollToIndex(false);
        }
    }

    @Override
    public void showProgressDialog(int stringRes) {
        // One dialog is reused, and passing -1 keeps its previous title.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getContext());
        }
        if(stringRes != -1) {
            progressDialog.setTitle(stringRes);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }
}
