/*
 * Broadcast receiver that posts a push when Helper reports unfinished items; it schedules no later
 * check.
 */
package com.pm.pixelart.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UnfinishedCheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Helper.hasUnfinished(context))
            Helper.createPush(context);
    }
}
