/*
 * Declares the single entry point that fills a LevelFragment's injected fields.
 */
package com.syritix.vocabularybuilder.level;

public interface LevelComponent {
    void inject(LevelFragment fragment);
}
