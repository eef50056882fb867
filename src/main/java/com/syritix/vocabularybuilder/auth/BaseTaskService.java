/*
 * Keeps a synchronized count of running tasks for a started service, so subclasses call
 * taskStarted and taskFinished in pairs and the service stops itself once the count falls to zero
 * or below.
 */
package com.syritix.vocabularybuilder.auth;

import android.app.Service;
import android.util.Log;

/**
 * Service to handle task status.
 */
public abstract class BaseTaskService extends Service{

    private static final String TAG = "MyBaseTaskService";
    private int taskCount = 0;

    public void taskStarted() {
        changeTaskCount(1);
    }

    public void taskFinished() {
        changeTaskCount(-1);
    }

    private synchronized void changeTaskCount(int amount) {
        Log.d(TAG, "changeNumberOfTasks:" + taskCount + ":" + amount);
        taskCount += amount;
        if (taskCount <= 0) {
            // No more tasks are running, stop the service
            Log.d(TAG, "stopping");
            stopSelf();
        }
    }
}
