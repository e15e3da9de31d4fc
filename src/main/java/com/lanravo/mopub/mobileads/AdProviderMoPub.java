/*
 * Keeps at most one interstitial in static state shared by every caller. readyToDisplayAds is not
 * written anywhere in this class.
 */
package com.lanravo.mopub.mobileads;

import android.app.Activity;

/**
 * Loads and holds the one interstitial ad. The listener shows it once loaded (HomeActivity's
 * MopubEventsDelegate) and tears it down with onDestroy.
 */
public class AdProviderMoPub {

    /** True from an ad's load until it is shown. */
    public static boolean readyToDisplayAds;
    /** The interstitial being loaded or shown, or null. */
    public static MoPubInterstitial mInterstitial;

    /**
     * Replaces any earlier interstitial and starts loading one for the ad unit.
     */
    public static void displayAdForUnit(Activity activity, String adUnitId,
            MoPubInterstitial.InterstitialAdListener listener) {
        // The earlier interstitial is destroyed before the field is overwritten, so its reference
        // is never lost while it is still live.
        onDestroy();
        mInterstitial = new MoPubInterstitial(activity, adUnitId);
        // The listener is attached before load, so it is in place before any load result is
        // reported.
        mInterstitial.setInterstitialAdListener(listener);
        mInterstitial.load();
    }

    /**
     * Does nothing when no interstitial is held. Clearing the field means repeated calls do not
     * destroy the same object twice.
     */
    public static void onDestroy() {
        if (mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
    }
}
