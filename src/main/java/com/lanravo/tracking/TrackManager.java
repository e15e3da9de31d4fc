/*
 * Starts analytics at launch by handing off to the graph's CognitoTrackManager.
 */
package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.LanravoApplicationDelegate;

/**
 * Entry point of analytics at launch.
 */
public class TrackManager {

    /**
     * Starts the analytics session of this launch. Needs the Dagger graph, which the launch has
     * already built.
     */
    public static void initTracker(Context appContext) {
        // Draws a fresh session id and sends SESSION_START.
        LanravoApplicationDelegate.getCognitoTrackManager().startSession();
    }
}
