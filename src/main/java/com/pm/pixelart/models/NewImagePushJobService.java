/*
 * Scheduled job that posts a new-image notification when Helper finds added images, and then
 * re-arms its own schedule.
 */
package com.pm.pixelart.models;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class NewImagePushJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.e("NewImagePushJobService", "Job executed, pushing");

        if (Helper.hasAddedImages(this))
            Helper.createNewImagePush(this);

        Helper.setNewImageAlarm(this);

        // Returning false marks the job as done on return.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
