package com.syritix.vocabularybuilder.level;

/**
 * Sets the presenter field of a LevelFragment from the given provider.
 */
public final class LevelFragmentMembersInjector
    implements a.a_2<LevelFragment> {
  private final javax.a.a_2<LevelModel> presenterProvider;
  public LevelFragmentMembersInjector(javax.a.a_2<LevelModel> presenterProvider) {
    if (!assertionsOff && presenterProvider == null) {
      throw new AssertionError();
    }
    this.presenterProvider = presenterProvider;
  }

  public static a.a_2<LevelFragment> create(javax.a.a_2<LevelModel> presenterProvider) {
    return new LevelFragmentMembersInjector(presenterProvider);
  }

  @Override
  public void a(LevelFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.model = presenterProvider.b();
  }

  /**
   * Because this is always true, the null check in the constructor never throws.
   */
  private static final boolean assertionsOff =true;

}
