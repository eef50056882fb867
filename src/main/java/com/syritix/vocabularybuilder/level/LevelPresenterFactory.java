/*
 * Keeps the host, section and mode, and createPresenter builds a new LevelPresenter from them on
 * each call. createPresenter is package-private and is reached through LevelPresenterProvider.
 */
package com.syritix.vocabularybuilder.level;

import com.syritix.vocabularybuilder.alert.HomeHost;

public class LevelPresenterFactory {

  private HomeHost host;
  private int mode;
  private int section;

  public LevelPresenterFactory(HomeHost host, int section, int mode) {
    this.host = host;
    this.section = section;
    this.mode = mode;
  }

  LevelModel createPresenter() {
    return new LevelPresenter(host, section, mode);
  }
}
