package com.syritix.vocabularybuilder.auth;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.android.gms.d.f;
import com.google.firebase.f.e;
import com.google.firebase.f.g;
import com.google.firebase.f.h;
import com.google.firebase.f.k;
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

    private h uploadRef;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utility.logDebug(TAG, "onStartCommand:" + intent.toString() + ":" + startId);

        if (ACTION_UPLOAD.equals(intent.getAction())) {
            String saveEmail = intent.getStringExtra(Intent.EXTRA_EMAIL);
            String fileName = saveEmail + ".txt";
            String path = "vocabprogress/" + fileName;
            uploadRef = com.google.firebase.f.c.a().a(path);
            final String fileUri = intent.getStringExtra("extra_file_uri");
            Runnable r = new Runnable() {
                public void run() {
                    uploadFile(fileUri);
                }
            };
            Thread threadUploadFile = new Thread(r);
            if (!TextUtils.isEmpty(fileUri)) {
                threadUploadFile.start();
            } else {
                Utility.logError("MyUploadService", "onStartCommand progress is empty ");
            }

        }

        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void uploadFile(final String progress) {
        Utility.logDebug(TAG, "uploadFromUri progress " + progress.toString());

        taskStarted();

        // Create file metadata
        g metadata = new g.a_2()
                .e("text")
                .a();
        byte[] saveProgress = progress.getBytes();

        uploadRef.a(saveProgress, metadata).a(new e<k.a_2>() {
            @Override
            public void a(k.a_2 taskSnapshot) {
                // Progress updates are not used
            }
        }).b(new com.google.android.gms.d.g<k.a_2>() {
            @Override
            public void a(k.a_2 taskSnapshot) {
                // Mark task completed
                taskFinished();
            }
        }).b(new f() {
            @Override
            public void a(Exception exception) {
                Utility.logError(TAG, "uploadFromUri:onFailure " + exception.getMessage());
                broadcastResult(null, progress);
                taskFinished();
            }
        });
    }

    /**
     * Broadcast finished upload (success or failure).
     */
    private boolean broadcastResult(Uri downloadUrl, String uploadFilePath) {
        boolean success = downloadUrl != null;

        String action = success ? UPLOAD_COMPLETED : UPLOAD_ERROR;

        Intent broadcast = new Intent(action)
                .putExtra("extra_download_url", downloadUrl)
                .putExtra("extra_file_uri", uploadFilePath);
        return android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(broadcast);
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPLOAD_COMPLETED);
        filter.addAction(UPLOAD_ERROR);

        return filter;
    }

}
