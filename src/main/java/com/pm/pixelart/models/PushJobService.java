/*
 * Scheduled job that posts a push when Helper reports unfinished items, then calls setAlarm to
 * schedule the next run.
 */
package com.pm.pixelart.models;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class PushJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.e("PushJobService", "Job executed, pushing");

        if (Helper.hasUnfinished(this))
            Helper.createPush(this);

        Helper.setAlarm(this);

        // Returning false marks the job as done on return.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
