/*
 * On Android M and later, this job posts the attempts notification when Helper.hasAddedAttempts
 * allows it. It then schedules the next day's job, because each scheduled job runs only once.
 */
package com.pm.pixelart.models;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class AttemptsPushJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.e("AttemptsPushJobService", "Job executed, pushing");
        if(Helper.hasAddedAttempts(this)){
            Helper.createAttemptsPush(this);
        }
        Helper.setAttemptsAlarm(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
