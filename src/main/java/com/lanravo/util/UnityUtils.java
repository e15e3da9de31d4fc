/*
 * Returns the activity that Unity's player currently records, for code that needs the Unity game's
 * activity.
 */
package com.lanravo.util;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Access to the Unity game that embeds the SDK.
 */
public class UnityUtils {

    /**
     * The running Unity player activity, or null.
     */
    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }
}
