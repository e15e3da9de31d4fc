/*
 * Sends the launcher badge broadcast naming the app's launch activity and the count. Launchers
 * that do not handle the action ignore it, and no result comes back, so the call cannot tell
 * whether a badge appeared.
 */
package com.lanravo.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Puts a count on the app's launcher icon through the launcher badge broadcast.
 */
public class ApplicationBadgeManager {

    /**
     * Launchers that support the broadcast badge the launch activity with the count; 0 clears it.
     */
    public static void setAppBadgeCount(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch != null ? launch.getComponent() : null;
        // Without a launch activity there is no component to name, so nothing is sent.
        if (launcher == null) {
            return;
        }
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count", count);
        badge.putExtra("badge_count_package_name", launcher.getPackageName());
        badge.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(badge);
    }
}
