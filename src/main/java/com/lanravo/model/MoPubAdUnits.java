/*
 * An ad unit's placement name and the ad network's id.
 */
package com.lanravo.model;

/**
 * An ad unit the server configures for the game: its placement name and the ad network's id.
 * Kept as JSON by LanravoPreferences.
 */
public class MoPubAdUnits {

    private String name;
    private String adUnitId;
}
