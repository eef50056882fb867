/*
 * Dagger component that fills LevelFragment's injected LevelModel field. The Builder must receive
 * a LevelPresenterFactory through setLevelModule before build. initialize wraps that factory in a
 * model provider and hands the provider to a members injector, which inject runs on each fragment
 * passed in.
 */
package com.syritix.vocabularybuilder.level;

public final class DaggerLevelComponent implements LevelComponent {
  private dagger.MembersInjector<LevelFragment> fragmentInjector;

  private javax.inject.Provider<LevelModel> modelProvider;

  private DaggerLevelComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

  
    this.modelProvider = LevelPresenterProvider.create(builder.levelModule);


    this.fragmentInjector = LevelFragmentMembersInjector.create(modelProvider);
  }

  @Override
  public void inject(LevelFragment fragment) {
    fragmentInjector.injectMembers(fragment);
  }

  public static final class Builder {
    private LevelPresenterFactory levelModule;
  
    private Builder() {  
    }
  
    public LevelComponent build() {  
      if (levelModule == null) {
        // build fails fast when setLevelModule was never called, and setLevelModule itself rejects
        // null.
        throw new IllegalStateException(LevelPresenterFactory.class.getCanonicalName() + " must be set");
      }
      return new DaggerLevelComponent(this);
    }
  
    public Builder setLevelModule(LevelPresenterFactory levelModule) {  
      this.levelModule = dagger.internal.Preconditions.checkNotNull(levelModule);
      return this;
    }
  }
}
