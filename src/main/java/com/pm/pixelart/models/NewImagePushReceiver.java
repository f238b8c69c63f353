/*
 * Broadcast receiver that posts the new-image notification when Helper reports added images,
 * without scheduling any later check.
 */
package com.pm.pixelart.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NewImagePushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Helper.hasAddedImages(context))
            Helper.createNewImagePush(context);
    }
}
