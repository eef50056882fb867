/*
 * Builds the row list for one section's levels and starts the setup loader when a row is chosen,
 * working through HomeHost for strings, dialogs, loaders and ads. Calls need an order:
 * updateProgress stores the progress list, reset wraps it in a ProgressCounter and rebuilds the
 * rows, and only then can startLoader and getSelectedItem look progress up. startLoader records
 * the chosen level and sets the loading flag that isReady reports and setPendingStart clears.
 */
package com.syritix.vocabularybuilder.level;

import android.support.v4.app.LoaderManager;

import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.HomeHost;
import com.syritix.vocabularybuilder.alert.HomeItem;
import com.syritix.vocabularybuilder.alert.ProgressCounter;
import com.syritix.vocabularybuilder.alert.ProgressHolder;
import com.syritix.vocabularybuilder.alert.Utility;

import java.util.ArrayList;
import java.util.List;

public class LevelPresenter implements LevelModel{
  private final HomeHost host;
  private final int section;
  private final int mode; //0-level, 3- test
  private int selectedLevel;
  private boolean loading;
  private ProgressCounter levelSet;
  private List<Object> items;
  private List<ProgressHolder> levels;

  public LevelPresenter(HomeHost host, int section, int mode) {
    this.host = host;
    this.section = section;
    this.mode = mode;
  }

  @Override
  public void startLoader(HomeItem levelItem,
                          boolean continueTest,
                          LoaderManager.LoaderCallbacks<LevelLoader.Result> callbacks) {
    // In mode 0, an open level starts loader 3 when continueTest is false or the level isn't fully
    // complete. A fully complete open level, in mode 3 or with continueTest, starts loader 6,
    // unless mode 0 finds the test already done, which returns silently. For example, mode 3 with
    // an incomplete open level shows the incomplete dialog.
    ProgressHolder progress = levelSet.findProgress(levelItem.getSectionId(),
        section);
    if (progress.isLevelOpen()) {
      if (mode == 0 &&
          (!continueTest || !progress.isFullyCompleted())) {
        selectedLevel = levelItem.getSectionId();
        // Set before the loader starts so isReady already reports a pending load. restartLoader
        // replaces any earlier loader with the same id, and forceLoad begins it at once.
        loading = true;
        host.showProgressDialog(R.string.progress_title_setup);
        // loader 3 sets up the learning set
        host.getLoaderManager().restartLoader(3, null, callbacks)
            .forceLoad();
      } else if ((mode == 3 || continueTest) &&
          progress.isFullyCompleted()) {
        if (mode == 0 && progress.isTestDone()) {
          return;
        }
        selectedLevel = levelItem.getSectionId();
        loading = true;
        host.showProgressDialog(R.string.progress_title_setup);
        // loader 6 sets up the test
        host.getLoaderManager().restartLoader(6, null, callbacks)
            .forceLoad();
      } else {
        logLockEvent();
        Utility.showDialog(host.getHomeActivity(),
            host.getFragmentManager(),
            getString(R.string.text_locked),
            String.format(getString(R.string.this_level_incomplete), levelItem.getSectionId()),
            getString(R.string.ok),
            null,
            106);
      }
    } else {
      logLockEvent();
      Utility.showDialog(host.getHomeActivity(),
          host.getFragmentManager(),
          getString(R.string.text_locked),
          String.format(getString(R.string.this_level_lock), levelItem.getSectionId()),
          getString(R.string.ok),
          null,
          106);
    }
  }

  /**
   * Logs the lock event under a mode-specific name, and modes other than 0 and 3 log nothing.
   */
  private void logLockEvent() {
    if (mode == 0) {
      Utility.notifyActivityTab(R.string.firebase_event_level_lock,
          "LevelFragment",
          host.getHomeActivity());
    } else if (mode == 3) {
      Utility.notifyActivityTab(R.string.firebase_event_test_lock,
          "LevelFragment_ModeTest",
          host.getHomeActivity());
    }
  }

  private String getString(int stringRes) {
    return host.getApp().getString(stringRes);
  }

  @Override
  public void reset() {
    try {
      // Rebuilds the counter from the list given to updateProgress, so that call must come first.
      // maxProgress is the number of levels in this section and sets the row count.
      levelSet = new ProgressCounter(levels);
      int maxProgress = levelSet.countByType(section);
      String activityTitle = null;
      String levelName;

      // section is 1-based: 1, 2 and 3 pick the basic, intermediate and advance titles and level
      // name formats.
      switch (section - 1) {
        case 0:
          activityTitle = getString(R.string.learn_title_basic);
          levelName = getString(R.string.basic_words_level);
          break;
        case 1:
          activityTitle = getString(R.string.learn_title_intermediate);
          levelName = getString(R.string.intermediate_words_level);
          break;
        case 2:
          activityTitle = getString(R.string.learn_title_advance);
          levelName = getString(R.string.advance_words_level);
          break;
        default:
          levelName = null;
          break;
      }
      host.getHomeActivity().setTitle(activityTitle);
      items = new ArrayList<>();
      String subtitle = getString(mode == 0 ?
          R.string.progress_level : R.string.progress_level_test);

      for (int i = 1; i <= maxProgress; i++) {
        ProgressHolder progress = levelSet.findProgress(i, section);
        HomeItem levelItem = new HomeItem();
        // item type of a level row
        levelItem.setItemType(2);
        levelItem.setSectionId(i);
        levelItem.setTitle(String.format(levelName, i));
        levelItem.setCompleted(progress.getTestDone());
        levelItem.setUnlocked(progress.getLevelOpen());
        // Mode 0 shows completed words out of the word count, and other modes show the max score
        // out of it.
        levelItem.setSubtitle(String.format(subtitle,
            mode == 0 ? progress.getCompleted() : progress.getMaxScore(),
            progress.getWordCount()));
        levelItem.setMaxProgress(progress.getWordCount());
        levelItem.setProgress(host.indexOfProgress(progress));
        host.setFooterLabel(progress, levelItem, i, maxProgress);

        items.add(levelItem);
      }
      // Ads go in only when the app allows them and at least one native ad is loaded.
      if (Utility.shouldShowAds(host.getApp()) && host.getApp().nativeAds.size() > 0) {
        insertAds();
      }
    } catch (Exception e) {
      Utility.reportException(e, "LevelFragment", "Exception in loadData ");
      Utility.logError("LevelFragment", e.getMessage());
    }
  }

  private void insertAds() {
    if (host.getApp().nativeAds.size() <= 0) return;
    // One less than the list size, the index of the last ad. With a single ad this is 0, so the
    // division below uses at least 1 and the ads cycle from index 0.
    int count = host.getApp().nativeAds.size() - 1;
    // Sets the number of rows between ads. For example, 30 rows with 4 ads gives count 3 and
    // offset 30/3+1 = 11, while 40 rows with 2 ads gives 41, which is capped to 10.
    int offset = (items.size() / Math.max(count, 1)) + 1;
    Utility.logDebug("LevelFragment", "insertAds offset = " + offset + ", number of ads " + count);
    if (offset > 15) {
      offset = 10;
    }
    int size = items.size();
    // Lists of 20 rows or fewer get no ads. With 30 rows and offset 11, ad 0 goes at index 1, then
    // ad 1 at 12 and ad 2 at 23. The loop bound stays the size before insertion, and adcount wraps
    // to 0 after the last ad.
    if (size > 20) {
      items.add(1, host.getApp().nativeAds.get(0));
      int adcount = Math.min(1, count);
      for (int i = 1 + offset; i < size; i += offset) {
        items.add(i, host.getApp().nativeAds.get(adcount));
        adcount++;
        if (adcount > count) {
          adcount = 0;
        }
      }
    }
  }

  @Override
  public ProgressHolder getSelectedItem() {
    return levelSet.findProgress(getSectionId(), getLevelType());
  }

  @Override
  public void updateProgress(List<ProgressHolder> levels) {
    this.levels = levels;
  }

  @Override
  public int getLevelType() {
    return section;
  }

  @Override
  public int getMode() {
    return mode;
  }

  @Override
  public int getSectionId() {
    return selectedLevel;
  }

  @Override
  public boolean isReady() {
    return loading;
  }

  @Override
  public void setPendingStart(boolean pendingStart) {
    loading = pendingStart;
  }

  @Override
  public List<Object> getWordList() {
    return items;
  }
}
