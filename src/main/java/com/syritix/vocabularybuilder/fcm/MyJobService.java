/*
 * Scheduled Firebase JobDispatcher job that only logs. Returning false from onStartJob reports
 * that no work is still running, and false from onStopJob asks not to reschedule.
 */
package com.syritix.vocabularybuilder.fcm;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.syritix.vocabularybuilder.alert.Utility;

public class MyJobService extends JobService {
  @Override
  public boolean onStartJob(JobParameters jobParameters) {
    Utility.logDebug("MyJobService", "Performing long running task in scheduled job");
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    return false;
  }
}
