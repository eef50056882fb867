/*
 * Applies a downloaded ProgressSnapshot to the local database on a background thread, then on the
 * main thread refreshes the sign-in dialog's sync UI and closes it. Each list in the snapshot is
 * written only when it is present, and exceptions are caught and reported so the dialog still
 * closes.
 */
package com.syritix.vocabularybuilder.auth;

import android.content.Context;
import android.os.AsyncTask;

import com.syritix.vocabularybuilder.alert.Utility;

import java.lang.ref.WeakReference;

/**
 * AsyncTask to perform database update with word progress read from Firebase storage.
 *
 */
public class UpdateDBTask extends AsyncTask<ProgressSnapshot, Void, Void> {

    /**
     * Weak, so a queued task does not keep the context alive; once it is cleared no database write
     * happens.
     */
    private final WeakReference<Context> contextRef;
    private SignInFragment fragment;

    public UpdateDBTask(Context context, SignInFragment fragment) {
        contextRef = new WeakReference<>(context);
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(ProgressSnapshot... progress) {
        try {
            // Only the first snapshot passed to execute is applied.
            applyProgress(progress[0]);
        } catch (Exception e) {
            Utility.reportException(e, "UpdateDBTask", "Exception in doInBackground during updateToDB");
            Utility.logError("UpdateDBTask", e.getMessage());
        }

        return null;
    }

    private void applyProgress(ProgressSnapshot progress) {
        if (contextRef.get() != null) {
            if (progress.getWords() != null) {
                Utility.logDebug("UpdateDBTask", "checkForSavedProgress progressJSON size " + progress.getWords().size());
                Utility.getDatabase(contextRef.get()).updateProgress(progress.getWords());
            }

            if (progress.getCustomWords() != null) {
                Utility.logDebug("UpdateDBTask", "checkForSavedProgress getCustomWordList size " + progress.getCustomWords().size());
                Utility.getDatabase(contextRef.get()).insertCustomFromCloud(progress.getCustomWords());
            }

            if (progress.getStarWords() != null) {
                Utility.logDebug("UpdateDBTask", "checkForSavedProgress getStarWordList size " + progress.getStarWords().size());
                Utility.getDatabase(contextRef.get()).setFavouriteWords(progress.getStarWords());
            }

            // Runs only when the snapshot's flag is false and this device's shouldShowAds is true,
            // so both setters always receive false.
            if (!progress.isSyncEnabled() && Utility.shouldShowAds(contextRef.get())) {
                Utility.setNotConfigured(contextRef.get(), progress.isSyncEnabled());
                Utility.setPremiumUser(contextRef.get(), progress.isSyncEnabled());
            }
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // onPostExecute still runs after a failed update, because doInBackground catches its
        // exceptions.
        onUpdateFinished(aVoid);
    }

    // Refresh the sync UI and close the dialog once the update is done.
    protected void onUpdateFinished(Void aVoid) {
        // With no fragment nothing is refreshed or dismissed; otherwise the sync UI is reloaded
        // before the dialog closes.
        if (fragment != null) {
            fragment.showSyncUi();
            fragment.dismissAndDisconnect();
        }
    }
}
