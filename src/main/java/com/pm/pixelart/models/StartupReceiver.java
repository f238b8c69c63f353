/*
 * Handles the broadcast it is registered for, logged as boot completed, by asking Helper to set
 * its push, attempts and new-image alarms again so the scheduled checks resume.
 */
package com.pm.pixelart.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pm.pixelart.R;

public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(context.getString(R.string.app_name), "Boot completed received");

        Helper.setAlarm(context);
        Helper.setAttemptsAlarm(context);
        Helper.setNewImageAlarm(context);
    }
}
