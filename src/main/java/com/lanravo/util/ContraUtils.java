/*
 * Sends SDK log lines to Android's Log at a level chosen by a one-letter key. The Throwable
 * overload appends the stack trace and then reuses the string version.
 */
package com.lanravo.util;

import android.util.Log;

/**
 * SDK logging. The level is a one-letter key: "d", "i", "w" or "e"; any other key logs as verbose.
 */
public class ContraUtils {

    public static void log(String tag, String level, String message) {
        // A null level throws NullPointerException, because a switch on a String calls its
        // hashCode.
        switch (level) {
            case "d":
                Log.d(tag, message);
                break;
            case "i":
                Log.i(tag, message);
                break;
            case "w":
                Log.w(tag, message);
                break;
            case "e":
                Log.e(tag, message);
                break;
            default:
                Log.v(tag, message);
                break;
        }
    }

    public static void log(String tag, String level, Throwable throwable, String message) {
        // Log.getStackTraceString returns an empty string for a null throwable, so only the
        // message and a newline are logged then.
        log(tag, level, message + "\n" + Log.getStackTraceString(throwable));
    }
}
