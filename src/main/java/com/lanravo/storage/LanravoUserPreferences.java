/*
 * Stores the signed-in user, plus that user's tutorial flags and badge counts, in one private
 * SharedPreferences file behind a process-wide instance built from the application context. The
 * user is kept as Gson JSON and parsed again on each read. Flags default to false and counts to 0
 * when unset, and every write uses apply(). Screens can watch the file through the listener
 * methods, so writing a count is enough to notify them.
 */
package com.lanravo.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.Lanravo;
import com.lanravo.model.User;

/**
 * Preferences of the signed-in user: the user itself, tutorial flags and the badge counts. The
 * badge keys are the ones HomeActivity listens to on this file.
 */
public class LanravoUserPreferences implements PreferencesManager.UserManager {

    private static final String PREFS_NAME = "lanravo_user_preferences";

    private static final String USER = "user";
    private static final String SEEN_FTUE = "seenFTUE";
    private static final String SEEN_STORE_TUTORIAL = "seenStoreTutorial";
    private static final String SEEN_MAIN_TUTORIAL = "seenMainTutorial";
    private static final String SEEN_CASH_TUTORIAL = "seenCashTutorial";
    private static final String SYNC_MATCHMAKING = "currentlySyncMatchmaking";
    private static final String SHOULD_SHOW_LTO = "shouldShowLTO";
    private static final String UNREAD_CHAT_MESSAGES = "unreadChatMessagesCount";
    /** LanravoConstants.UNCLAIMED_TROPHIES_COUNT */
    private static final String UNCLAIMED_TROPHIES = "trophiesAwardedAmountSKZ";
    /** LanravoConstants.UNREAD_SUPPORT_MESSAGES_COUNT */
    private static final String UNREAD_SUPPORT_MESSAGES = "unreadSupportMessagesCountSKZ";

    @SuppressLint("StaticFieldLeak")
    private static LanravoUserPreferences sInstance;

    private final SharedPreferences mPrefs;

    private LanravoUserPreferences(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on the first call.
     */
    public static synchronized LanravoUserPreferences instance(Context context) {
        // Synchronized, so concurrent first calls build only one instance. Contexts passed on
        // later calls are ignored.
        if (sInstance == null) {
            sInstance = new LanravoUserPreferences(context);
        }
        return sInstance;
    }

    /**
     * The stored user, or null when none is stored.
     */
    @Override
    public User getUser() {
        String json = mPrefs.getString(USER, null);
        // Null until updateUser has run.
        return json != null ? Lanravo.GSON.fromJson(json, User.class) : null;
    }

    /**
     * Stores the user and the unread support message count its JSON carries.
     */
    public void updateUser(User user) {
        // Both values go through one editor, so they land together and a listener sees the user
        // and the support count change in the same apply. A null user throws on
        // getUnreadSupportMessageCount before apply, so nothing is written.
        mPrefs.edit().putString(USER, Lanravo.GSON.toJson(user))
                .putInt(UNREAD_SUPPORT_MESSAGES, user.getUnreadSupportMessageCount()).apply();
    }

    /**
     * True until a user has been stored on this device.
     */
    public boolean isFirstLaunch() {
        // Only the USER key is checked. Nothing in this class removes it, so after the first
        // updateUser this stays false.
        return !mPrefs.contains(USER);
    }

    @Override
    public void setSeenFTUE(boolean seen) {
        mPrefs.edit().putBoolean(SEEN_FTUE, seen).apply();
    }

    public boolean hasSeenFTUE() {
        return mPrefs.getBoolean(SEEN_FTUE, false);
    }

    public void setSeenStoreTutorial(boolean seen) {
        mPrefs.edit().putBoolean(SEEN_STORE_TUTORIAL, seen).apply();
    }

    public void setSeenMainTutorial(boolean seen) {
        mPrefs.edit().putBoolean(SEEN_MAIN_TUTORIAL, seen).apply();
    }

    public void setSeenCashTutorial(boolean seen) {
        mPrefs.edit().putBoolean(SEEN_CASH_TUTORIAL, seen).apply();
    }

    public boolean isCurrentlySyncMatchmaking() {
        return mPrefs.getBoolean(SYNC_MATCHMAKING, false);
    }

    public boolean getShouldShowLTO() {
        return mPrefs.getBoolean(SHOULD_SHOW_LTO, false);
    }

    public void setCurrentlySyncMatchmaking(boolean matchmaking) {
        mPrefs.edit().putBoolean(SYNC_MATCHMAKING, matchmaking).apply();
    }

    public void setShouldShowLTO(boolean show) {
        mPrefs.edit().putBoolean(SHOULD_SHOW_LTO, show).apply();
    }

    public void setUnreadChatMessageCount(int count) {
        mPrefs.edit().putInt(UNREAD_CHAT_MESSAGES, count).apply();
    }

    public void setUnclaimedTrophies(int count) {
        mPrefs.edit().putInt(UNCLAIMED_TROPHIES, count).apply();
    }

    public int getUnreadChatMessageCount() {
        // Unset counts read as 0, here and in the two getters below.
        return mPrefs.getInt(UNREAD_CHAT_MESSAGES, 0);
    }

    public int getUnclaimedTrophies() {
        return mPrefs.getInt(UNCLAIMED_TROPHIES, 0);
    }

    public int getUnreadSupportMessages() {
        return mPrefs.getInt(UNREAD_SUPPORT_MESSAGES, 0);
    }

    public void registerOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences does not keep a strong reference to the listener, so the caller must
        // hold one itself. Pair each registration with unregisterOnSharedPreferenceChangeListener.
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
