/*
 * Writes the signed-in user's id and the game id to the log as crash-report context.
 */
package com.lanravo.util;

import com.lanravo.model.User;
import com.lanravo.storage.PreferencesManager;

import javax.inject.Inject;

/**
 * Crash-report context. No crash reporting service is part of this build, so the user and game
 * a crash would be filed under go to the log, where a crash's log shows them.
 */
public class SKZCrashlyticsUtils {

    private static final String TAG = "CrashReportData";

    private final PreferencesManager.UserManager mUserPreferences;
    private final PreferencesManager.LanravoManager mLanravoPreferences;

    @Inject
    public SKZCrashlyticsUtils(PreferencesManager.UserManager userPreferences,
            PreferencesManager.LanravoManager lanravoPreferences) {
        mUserPreferences = userPreferences;
        mLanravoPreferences = lanravoPreferences;
    }

    public void updateCrashlyticsData() {
        User user = mUserPreferences.getUser();
        // A missing user logs as "null"; %d requires getGameId to return an integer type,
        // otherwise String.format throws.
        ContraUtils.log(TAG, "i", String.format("user=%s game=%d", user != null ? user.getId() : null,
                mLanravoPreferences.getGameId()));
    }
}
