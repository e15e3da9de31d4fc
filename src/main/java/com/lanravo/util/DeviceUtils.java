/*
 * Reports whether the game's activity started in portrait by asking both base activity classes,
 * and passes the opposite to the home screen as its landscape flag.
 */
package com.lanravo.util;

import com.lanravo.activity.home.HomeActivity;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Carries the game's screen orientation over to the SDK's screens.
 */
@Singleton
public class DeviceUtils {

    @Inject
    public DeviceUtils() {
    }

    /**
     * Whether the game activity was created in a portrait orientation. Only the game's base class
     * that was created has recorded one.
     */
    public boolean isPortraitOrientation() {
        return LanravoBaseActivity.isPortraitOrientation() || LanravoBaseNativeActivity.isPortraitOrientation();
    }

    /**
     * Hands the game's previous orientation to the home screen.
     */
    public void sendPreviousOrientation() {
        // A static field, so the value stays set for every later home screen until this runs
        // again.
        HomeActivity.mIsLandscape = !isPortraitOrientation();
    }
}
