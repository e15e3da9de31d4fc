/*
 * Splits preference access into two narrow interfaces, so code that receives a store by injection
 * sees only the methods listed here. LanravoManager covers game settings, the game id, flags and
 * ETags; UserManager covers the stored user and the tutorial flag.
 */
package com.lanravo.storage;

import com.lanravo.model.SettingCell;
import com.lanravo.model.User;

/**
 * The two preference stores as the Dagger graph hands them out.
 */
public interface PreferencesManager {

    /**
     * The SDK-wide store: game settings, game id and flags. Implemented by LanravoPreferences.
     */
    interface LanravoManager {
        void updateSettings(SettingCell[] settings);

        long getGameId();

        boolean isVirtualCurrencyOnly();

        void setOnSaveAccountScreen(boolean onScreen);

        void setHasDeniedPermission(String permission);

        /**
         * Keyed by the full request URL. AdHocHttpClient reads and writes these.
         */
        String getETag(String url);

        void setETag(String url, String etag);

        void removeETag(String url);
    }

    /**
     * The store of the signed-in user. Implemented by LanravoUserPreferences.
     */
    interface UserManager {
        User getUser();

        void setSeenFTUE(boolean seen);
    }
}
