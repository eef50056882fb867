/*
 * Uploads a JSON progress string, passed in a start intent, to a per-email text file under
 * vocabprogress/ in Firebase Storage. onStartCommand builds the storage reference into a field,
 * then starts a new thread that calls uploadFile. uploadFile raises the task count and starts the
 * putBytes upload, and its success and failure callbacks lower the count again, so the service
 * stops itself when no upload remains. On failure a local broadcast with UPLOAD_ERROR carries the
 * JSON back, and getIntentFilter lets receivers listen for both result actions.
 */
package com.syritix.vocabularybuilder.auth;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.syritix.vocabularybuilder.alert.Utility;

/**
 * Background Service to upload a txt file to firebase storage bucket.
 */
public class MyUploadService extends BaseTaskService {

    private static final String TAG = "MyUploadService";

    /**
     * Intent Actions
     **/
    public static final String ACTION_UPLOAD = "action_upload";
    public static final String UPLOAD_COMPLETED = "upload_completed";
    public static final String UPLOAD_ERROR = "upload_error";

    /**
     * Shared state: written in onStartCommand on the main thread and read by uploadFile on the
     * upload thread.
     */
    private StorageReference uploadRef;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utility.logDebug(TAG, "onStartCommand:" + intent.toString() + ":" + startId);

        if (ACTION_UPLOAD.equals(intent.getAction())) {
            String saveEmail = intent.getStringExtra(Intent.EXTRA_EMAIL);
            // An email E gives the object path vocabprogress/E.txt, the same path
            // SignInFragment.checkForSavedProgress downloads from.
            String fileName = saveEmail + ".txt";
            String path = "vocabprogress/" + fileName;
            uploadRef = com.google.firebase.storage.FirebaseStorage.getInstance().getReference(path);
            final String progressJson = intent.getStringExtra("extra_file_uri");
            Runnable r = new Runnable() {
                public void run() {
                    uploadFile(progressJson);
                }
            };
            Thread threadUploadFile = new Thread(r);
            // A missing or empty JSON means the thread is never started, so taskStarted is not
            // called and no upload happens for this command.
            if (!TextUtils.isEmpty(progressJson)) {
                threadUploadFile.start();
            } else {
                Utility.logError("MyUploadService", "onStartCommand progress is empty ");
            }

        }

        // START_REDELIVER_INTENT asks the system to restart the service with this same intent if
        // its process is killed before the command finishes.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void uploadFile(final String progress) {
        Utility.logDebug(TAG, "uploadFromUri progress " + progress.toString());

        // Counted before the upload starts, so the taskFinished in either listener balances it and
        // a count of zero stops the service.
        taskStarted();

        // Create file metadata
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("text")
                .build();
        // Encoded with the platform default charset; SignInFragment decodes the download with new
        // String(bytes), which uses the same default.
        byte[] saveProgress = progress.getBytes();

        uploadRef.putBytes(saveProgress, metadata).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Progress updates are not used
            }
        }).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // Mark task completed
                taskFinished();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                Utility.logError(TAG, "uploadFromUri:onFailure " + exception.getMessage());
                broadcastResult(null, progress);
                taskFinished();
            }
        });
    }

    /**
     * Broadcast finished upload (success or failure).
     */
    private boolean broadcastResult(Uri downloadUrl, String progressJson) {
        // Success is decided only by whether a download URL is given; a null URL yields the
        // UPLOAD_ERROR action.
        boolean success = downloadUrl != null;

        String action = success ? UPLOAD_COMPLETED : UPLOAD_ERROR;

        Intent broadcast = new Intent(action)
                .putExtra("extra_download_url", downloadUrl)
                .putExtra("extra_file_uri", progressJson);
        // The broadcast stays inside this app's process, and the return value tells whether any
        // registered receiver matched.
        return android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(broadcast);
    }

    /**
     * Covers both result actions, so one receiver gets success and error broadcasts alike.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPLOAD_COMPLETED);
        filter.addAction(UPLOAD_ERROR);

        return filter;
    }

}
