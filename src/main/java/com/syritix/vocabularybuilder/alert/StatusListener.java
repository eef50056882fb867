/*
 * Callbacks for progress messages and for completion.
 */
package com.syritix.vocabularybuilder.alert;

public interface StatusListener {
    void onMessage(String message);
    void onDone();
}
