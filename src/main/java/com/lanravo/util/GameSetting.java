/*
 * Lists the game settings the server sends, pairing each constant with the dotted name the server
 * uses; getKey returns that name.
 */
package com.lanravo.util;

/**
 * Game settings fetched from the server, each with the setting name the server uses.
 */
public enum GameSetting {
    /** "OFF", "CASH" (cash tournaments only) or anything else (on). */
    HEARTBEAT_STATUS("heartbeat.status"),
    /** Minimum seconds between heartbeats, as an integer. */
    HEARTBEAT_SECONDS("heartbeat.seconds"),
    /** Region name of the Cognito pool, e.g. us-east-1. */
    COGNITO_REGION("cognito.region"),
    COGNITO_POOL_ID("cognito.poolId"),
    CUSTOM_THEME_URL("theme.customUrl"),
    OTA_BASE_PACKAGE_URL("ota.basePackageUrl"),
    /** "true" when the game plays for virtual currency only. */
    VIRTUAL_CURRENCY_ONLY("game.virtualCurrencyOnly"),
    /** "true" when the menu offers to exit back to the game. */
    EXIT_ALLOWED("game.exitAllowed"),
    /** "true" when the user must save the account. */
    FORCE_SAVE_ACCOUNT("account.forceSave"),
    /** Above 0 enables the sync overlay and its analytics. */
    SYNC_ANALYTICS_STATUS("sync.analyticsStatus"),
    /** "alwaysOn", "alwaysOff" or per match. */
    REPLAY_RECORDING("replay.recording");

    /**
     * The server's name for the setting, independent of the constant's name, so renaming a
     * constant keeps the same key.
     */
    private final String mKey;

    GameSetting(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }
}
