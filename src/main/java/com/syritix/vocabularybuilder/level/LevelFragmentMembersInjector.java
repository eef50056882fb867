/*
 * Dagger members injector that sets LevelFragment.model from a provider. Each injectMembers call
 * asks the provider again, so with LevelPresenterProvider every injected fragment gets a new
 * LevelPresenter.
 */
package com.syritix.vocabularybuilder.level;

public final class LevelFragmentMembersInjector
    implements dagger.MembersInjector<LevelFragment> {
  private final javax.inject.Provider<LevelModel> presenterProvider;
  public LevelFragmentMembersInjector(javax.inject.Provider<LevelModel> presenterProvider) {
    if (!assertionsOff && presenterProvider == null) {
      throw new AssertionError();
    }
    this.presenterProvider = presenterProvider;
  }

  public static dagger.MembersInjector<LevelFragment> create(javax.inject.Provider<LevelModel> presenterProvider) {
    return new LevelFragmentMembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(LevelFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.model = presenterProvider.get();
  }

  /**
   * Constant true, so the constructor's null check short-circuits and never throws.
   */
  private static final boolean assertionsOff =true;

}
