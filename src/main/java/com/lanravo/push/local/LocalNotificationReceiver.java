package com.lanravo.push.local;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lanravo.R;

/**
 * Fired by the unfinished-game alarm (request code 7, cancelled by LanravoControlCenter when the
 * match ends): reminds the player of the match and opens the game on tap.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

  private static final String CHANNEL_ID = "lanravoNotification";
  private static final int NOTIFICATION_ID = 7;

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    PendingIntent contentIntent = launch == null ? null
        : PendingIntent.getActivity(context, NOTIFICATION_ID, launch, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          context.getString(R.string.lanravo_notification_channel), NotificationManager.IMPORTANCE_HIGH));
    }
    manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.search_icon)
        .setContentTitle(context.getString(R.string.unfinished_game_title))
        .setContentText(context.getString(R.string.unfinished_game_text))
        .setContentIntent(contentIntent)
        .setAutoCancel(true)
        .build());
  }
}
