package com.lanravo.util;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

/**
 * A helper class to check if the current device is rooted.
 */

public class RootUtil {
    private static Boolean rooted = null;

    /***
     * Checks if the device OS is rooted.
     * @param context - application context
     * @return - true if device is rooted
     */
    public static boolean isDeviceRooted(Context context) {
        // A new RootBeer runs its checks on every call. Nothing is cached between calls.
        final RootBeer rootBeer = new RootBeer(context);
        if (rootBeer.isRooted()) {
            //device is rooted
            return true;
        } else {
            //device is not rooted
            return false;
        }
    }
}
