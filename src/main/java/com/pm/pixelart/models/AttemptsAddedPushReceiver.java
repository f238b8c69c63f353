/*
 * Posts the attempts notification through Helper.createAttemptsPush on each broadcast, but only
 * when Helper.hasAddedAttempts returns true.
 */
package com.pm.pixelart.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AttemptsAddedPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Helper.hasAddedAttempts(context)){
            Helper.createAttemptsPush(context);
        }
    }
}
