/*
 * Dagger factory adapter: get calls provide, which asks LevelPresenterFactory for a presenter and
 * rejects a null result with checkNotNull. The constructor's assert runs only when Java assertions
 * are enabled.
 */
package com.syritix.vocabularybuilder.level;

public final class LevelPresenterProvider implements dagger.internal.Factory {
  private final LevelPresenterFactory factory;
  public LevelPresenterProvider(LevelPresenterFactory factory) {
    assert factory != null;
    this.factory = factory;
  }

  public LevelModel provide() {
    return dagger.internal.Preconditions.checkNotNull(factory.createPresenter(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static dagger.internal.Factory<LevelModel> create(LevelPresenterFactory factory) {
    return new LevelPresenterProvider(factory);
  }

  @Override
  public Object get() {
    return provide();
  }
}
