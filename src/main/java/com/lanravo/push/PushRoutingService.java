/*
 * Routes an incoming push either into the running home screen or into the notification shade.
 * onStartCommand turns the start extras into a PushMessage and posts it on PUSH_MESSAGE_BUS while
 * the service itself is registered. Otto wraps an event that nobody subscribes to in a DeadEvent,
 * which onUndelivered catches and hands to notify. notify builds the tap intent and the id. post
 * creates the channel and shows the notification; LocalNotificationReceiver uses post as well.
 */
package com.lanravo.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.squareup.otto.Bus;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;

/**
 * Receives push messages (started with the push's data as extras, see PushMessage.fromBundle) on
 * the main thread. A resumed HomeActivity gets them on PUSH_MESSAGE_BUS; otherwise they become a
 * system notification whose tap opens HomeActivity with the "pushMessage" extra.
 */
public class PushRoutingService extends Service {

    /** Separate from SingletonBus; HomeActivity is registered on it only while resumed. */
    public static final Bus PUSH_MESSAGE_BUS = new Bus("push");

    /**
     * Every notification this code posts uses this one channel, so they all share one user-visible
     * channel setting.
     */
    static final String CHANNEL_ID = "lanravoNotification";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent or no extras has nothing to route, so the service only stops
        // itself.
        if (intent != null && intent.getExtras() != null) {
            // The service is registered only for the length of the post, so it hears the DeadEvent
            // for this push and not for events posted at other times.
            PUSH_MESSAGE_BUS.register(this);
            PUSH_MESSAGE_BUS.post(PushMessage.fromBundle(intent.getExtras()));
            PUSH_MESSAGE_BUS.unregister(this);
        }
        // stopSelf with startId stops the service only if no newer start has arrived meanwhile.
        // START_NOT_STICKY keeps Android from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Reached when no resumed HomeActivity took the push.
     */
    @Subscribe
    public void onUndelivered(DeadEvent deadEvent) {
        if (deadEvent.event instanceof PushMessage) {
            notify(this, (PushMessage) deadEvent.event);
        }
    }

    static void notify(Context context, PushMessage push) {
        Intent tap = new Intent(context, HomeActivity.class)
                .putExtra("pushMessage", push)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The mask keeps the low 28 bits of the clock, so the cast always gives a non-negative
        // int. Using it as both notification id and request code gives each push its own
        // notification and PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the extras of
        // an earlier push still on screen.
        int id = (int) (System.currentTimeMillis() & 0xfffffff);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT);
        // A push without a title is shown under the app's label.
        String title = push.title != null
                ? push.title : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        post(context, id, title, push.message, pendingIntent);
    }

    /**
     * Posts a notification on the SDK's channel; a tap fires contentIntent.
     */
    public static void post(Context context, int id, String title, String text, PendingIntent contentIntent) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8.0 on. Creating a channel that already exists does not add
        // a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.lanravo_notification_channel), NotificationManager.IMPORTANCE_HIGH));
        }
        // Before Android 8.0 the channel id is ignored. Auto-cancel removes the notification once
        // it is tapped.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.search_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
