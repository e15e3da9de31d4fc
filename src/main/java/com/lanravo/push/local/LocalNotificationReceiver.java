/*
 * Shows the unfinished-game reminder when the alarm's broadcast arrives, reusing
 * PushRoutingService.post for the channel and the display.
 */
package com.lanravo.push.local;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanravo.R;
import com.lanravo.push.PushRoutingService;

/**
 * Fired by the unfinished-game alarm (request code 7, cancelled by LanravoControlCenter when the
 * match ends): reminds the player of the match and opens the game on tap.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    /**
     * Used as both notification id and request code, so a later reminder replaces the earlier one
     * instead of stacking.
     */
    private static final int NOTIFICATION_ID = 7;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent the notification is still posted, but with no tap action.
        PendingIntent contentIntent = launch == null ? null
                : PendingIntent.getActivity(context, NOTIFICATION_ID, launch, PendingIntent.FLAG_UPDATE_CURRENT);
        PushRoutingService.post(context, NOTIFICATION_ID, context.getString(R.string.unfinished_game_title),
                context.getString(R.string.unfinished_game_text), contentIntent);
    }
}
