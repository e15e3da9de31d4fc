/*
 * Keeps the SDK's configuration and server-sent game data in two private SharedPreferences files:
 * one for configuration, the grant and flags, and one holding only the game settings. A single
 * process-wide instance, built from the application context, is created by instance(Context); the
 * static Unity setters and instance() rely on it already existing. Values resolve in layers: a
 * stored value wins, else the app's manifest meta-data, else a default, as in getApiUrl,
 * getEnvironmentName and getGameId. Objects are stored as JSON through the shared Gson instance.
 * Every write uses apply(), so it reaches disk later but readers see it at once.
 */
package com.lanravo.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lanravo.Lanravo;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.util.GameSetting;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK-wide preferences: the server to talk to, the game id, the OAuth grant, the game settings
 * fetched from the server and a few flags. One instance per process.
 */
public class LanravoPreferences implements PreferencesManager.LanravoManager {

    /**
     * getEnvironmentName compares against these with equals, so a stored URL counts as Production
     * or Sandbox only when it matches one of these strings exactly, including any trailing slash.
     */
    public static final String LIVE_URL = "https://live.service.example";
    public static final String SANDBOX_URL = "https://sandbox.service.example";

    private static final String PREFS_NAME = "lanravo_preferences";
    /**
     * A separate file, so updateSettings can clear it completely without touching the
     * configuration and grant kept in PREFS_NAME.
     */
    private static final String SETTINGS_NAME = "lanravo_settings";

    private static final String SERVER_URL = "serverUrl";
    private static final String GAME_ID = "gameId";
    private static final String UNITY = "unity";
    private static final String ENVIRONMENT = "environment";
    private static final String GRANT = "grant";
    private static final String LAST_SERVER_URL = "lastKnownServerUrl";
    private static final String LAST_GAME_ID = "lastKnownGameId";
    private static final String LAST_VERSION = "lastKnownVersionCode";
    private static final String REPLAY_SETTINGS = "replaySettings";
    private static final String REPLAY_BETA = "replayBetaEnabled";
    private static final String MOPUB_AD_UNITS = "mopubAdUnits";
    private static final String ON_SAVE_ACCOUNT_SCREEN = "onSaveAccountScreen";
    /**
     * Key prefixes. The full key is the prefix plus the permission name or URL, so each permission
     * or URL gets its own entry in the main file.
     */
    private static final String DENIED_PERMISSION = "deniedPermission.";
    private static final String ETAG = "etag.";

    /**
     * Only the application context is stored, since the constructor calls getApplicationContext,
     * so the static reference does not hold an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static LanravoPreferences sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    private final SharedPreferences mSettings;

    private LanravoPreferences(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mSettings = mContext.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on the first call.
     */
    public static synchronized LanravoPreferences instance(Context context) {
        // Synchronized, so two threads racing on first use build only one instance. A later call
        // with a different context returns the first instance unchanged.
        if (sInstance == null) {
            sInstance = new LanravoPreferences(context);
        }
        return sInstance;
    }

    /**
     * The instance an earlier {@link #instance(Context)} created.
     */
    public static LanravoPreferences instance() {
        // Not synchronized. Returns null until instance(Context) has run once.
        return sInstance;
    }

    /**
     * A Unity game gives its game id here; it also marks the build as Unity.
     */
    public static void setUnityGameId(String id) {
        // Uses sInstance directly, so instance(Context) must have run first. The id is stored as a
        // string for getGameId to parse. This is the only place the unity flag is set, and only
        // ever to true.
        sInstance.mPrefs.edit().putString(GAME_ID, id).putBoolean(UNITY, true).apply();
    }

    public static void setUnityGameEnvironment(String environment) {
        // A stored environment overrides the meta-data fallback in getApiUrl and the URL matching
        // in getEnvironmentName.
        sInstance.mPrefs.edit().putString(ENVIRONMENT, environment).apply();
    }

    /**
     * The stored server URL; null when none is stored (the app meta-data then decides).
     */
    public String getServerUrl() {
        return mPrefs.getString(SERVER_URL, null);
    }

    public void setServerUrl(String url) {
        mPrefs.edit().putString(SERVER_URL, url).apply();
    }

    /**
     * The stored server URL, else the server of the Unity environment (Production: live, Sandbox:
     * sandbox), else live when the meta-data lanravo_production is true, else sandbox.
     */
    public String getApiUrl() {
        String url = getServerUrl();
        // An empty stored URL counts as no URL.
        if (url == null || url.isEmpty()) {
            String environment = mPrefs.getString(ENVIRONMENT, "");
            // Reads as Production, or else (not Sandbox and meta-data true). Production gives live
            // whatever the meta-data says. Sandbox gives sandbox even when lanravo_production is
            // "true". With no environment, lanravo_production "true" gives live. With no
            // environment and the key missing, the result is sandbox, because parseBoolean(null)
            // is false.
            url = environment.equals("Production") || !environment.equals("Sandbox")
                    && Boolean.parseBoolean(getMetadata("lanravo_production")) ? LIVE_URL : SANDBOX_URL;
        }
        return url;
    }

    /**
     * "Production", "Sandbox" or "Custom" from the server in use, unless a Unity game set one.
     */
    public String getEnvironmentName() {
        String environment = mPrefs.getString(ENVIRONMENT, null);
        if (environment != null) {
            return environment;
        }
        String url = getApiUrl();
        // Any other stored server, for example a local test host, is reported as Custom.
        return LIVE_URL.equals(url) ? "Production" : SANDBOX_URL.equals(url) ? "Sandbox" : "Custom";
    }

    /**
     * The game id a Unity game set, else the meta-data lanravo_game_id, else 0.
     */
    @Override
    public long getGameId() {
        String id = mPrefs.getString(GAME_ID, null);
        if (id == null) {
            id = getMetadata("lanravo_game_id");
        }
        // trim strips surrounding spaces. A non-numeric value makes parseLong throw
        // NumberFormatException instead of returning 0. Numeric meta-data goes through
        // String.valueOf, so an integer 123 becomes "123".
        return id != null ? Long.parseLong(id.trim()) : 0L;
    }

    public boolean isUnity() {
        return mPrefs.getBoolean(UNITY, false);
    }

    /**
     * "YES" when the game's meta-data lanravo_skip_ftue asks to skip the tutorial.
     */
    public String getSkipFTUE() {
        // The raw meta-data string, or null when unset. Callers do the comparison themselves.
        return getMetadata("lanravo_skip_ftue");
    }

    public OAuthApi.Grant getGrant() {
        String json = mPrefs.getString(GRANT, null);
        // Parses the stored JSON into a new Grant on every call.
        return json != null ? Lanravo.GSON.fromJson(json, OAuthApi.Grant.class) : null;
    }

    public void setGrant(OAuthApi.Grant grant) {
        // Storing null for a key is the same as removing it in SharedPreferences, so after
        // setGrant(null), getGrant returns null.
        mPrefs.edit().putString(GRANT, grant != null ? Lanravo.GSON.toJson(grant) : null).apply();
    }

    /**
     * The id of the signed-in user, from the grant; null when signed out.
     */
    public String getCurrentUserId() {
        OAuthApi.Grant grant = getGrant();
        return grant != null ? grant.userId : null;
    }

    public void setLastKnownServerUrl(String url) {
        mPrefs.edit().putString(LAST_SERVER_URL, url).apply();
    }

    public void setLastKnownGameId(long id) {
        mPrefs.edit().putLong(LAST_GAME_ID, id).apply();
    }

    public void setLastKnownVersionCode(String version) {
        mPrefs.edit().putString(LAST_VERSION, version).apply();
    }

    /**
     * Replaces the stored game settings with the ones the server sent.
     */
    @Override
    public void updateSettings(SettingCell[] settings) {
        // An editor runs clear() before its puts on commit, whatever order they were called in.
        // The file therefore ends up holding exactly these cells, and settings the server stopped
        // sending are dropped. An empty array empties the file; with duplicate names the last cell
        // wins. A null array throws before anything is written.
        SharedPreferences.Editor editor = mSettings.edit().clear();
        for (SettingCell cell : settings) {
            editor.putString(cell.getName(), cell.getValue());
        }
        editor.apply();
    }

    /**
     * All game settings by name.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getSettings() {
        // The cast holds because updateSettings writes only strings to this file. The copy lets
        // callers change the map without touching the one getAll returned.
        return new HashMap<>((Map<String, String>) mSettings.getAll());
    }

    /**
     * The value of one game setting, or null when the server did not send it.
     */
    public String getSetting(GameSetting setting) {
        return mSettings.getString(setting.getKey(), null);
    }

    @Override
    public boolean isVirtualCurrencyOnly() {
        // parseBoolean ignores case and returns false for null, so a missing setting means false.
        // The same holds for the two checks below.
        return Boolean.parseBoolean(getSetting(GameSetting.VIRTUAL_CURRENCY_ONLY));
    }

    public boolean isExitAllowed() {
        return Boolean.parseBoolean(getSetting(GameSetting.EXIT_ALLOWED));
    }

    public boolean shouldForceSaveAccount() {
        return Boolean.parseBoolean(getSetting(GameSetting.FORCE_SAVE_ACCOUNT));
    }

    public int getSyncAnalyticsStatus() {
        String status = getSetting(GameSetting.SYNC_ANALYTICS_STATUS);
        // A missing setting gives 0. A non-numeric value throws NumberFormatException.
        return status != null ? Integer.parseInt(status.trim()) : 0;
    }

    public String getReplayRecordingSetting() {
        return getSetting(GameSetting.REPLAY_RECORDING);
    }

    public void updateReplaySettings(ReplaySettings settings) {
        // Stored in the main file rather than the settings file, so updateSettings does not clear
        // it.
        mPrefs.edit().putString(REPLAY_SETTINGS, Lanravo.GSON.toJson(settings)).apply();
    }

    public ReplaySettings getReplaySettings() {
        String json = mPrefs.getString(REPLAY_SETTINGS, null);
        return json != null ? Lanravo.GSON.fromJson(json, ReplaySettings.class) : null;
    }

    public void setReplayBetaEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(REPLAY_BETA, enabled).apply();
    }

    public boolean replayBetaEnabled() {
        return mPrefs.getBoolean(REPLAY_BETA, false);
    }

    public void updateMopubAdUnits(MoPubAdUnits[] units) {
        mPrefs.edit().putString(MOPUB_AD_UNITS, Lanravo.GSON.toJson(units)).apply();
    }

    @Override
    public void setOnSaveAccountScreen(boolean onScreen) {
        mPrefs.edit().putBoolean(ON_SAVE_ACCOUNT_SCREEN, onScreen).apply();
    }

    public boolean onSaveAccountScreen() {
        return mPrefs.getBoolean(ON_SAVE_ACCOUNT_SCREEN, false);
    }

    @Override
    public void setHasDeniedPermission(String permission) {
        // Only ever written as true, one key per permission string.
        mPrefs.edit().putBoolean(DENIED_PERMISSION + permission, true).apply();
    }

    /**
     * The ETag stored for the URL's last download, or null.
     */
    @Override
    public String getETag(String url) {
        // AdHocHttpClient sends this value as If-None-Match.
        return mPrefs.getString(ETAG + url, null);
    }

    @Override
    public void setETag(String url, String etag) {
        // AdHocHttpClient calls this after a 200 answer that carries an ETag header.
        mPrefs.edit().putString(ETAG + url, etag).apply();
    }

    @Override
    public void removeETag(String url) {
        mPrefs.edit().remove(ETAG + url).apply();
    }

    /**
     * Signs out: drops the grant and the account flags. The game's configuration (server, game id,
     * environment) and the game settings stay.
     */
    public void clearPrefs() {
        // ETags, replay settings, ad units and denied-permission flags also stay.
        mPrefs.edit().remove(GRANT).remove(ON_SAVE_ACCOUNT_SCREEN).apply();
    }

    /**
     * Reads this app's own manifest meta-data. Returns null when there is no meta-data bundle, the
     * key is absent or the package lookup fails. Other values are turned into strings, so a
     * boolean true becomes "true".
     */
    private String getMetadata(String key) {
        try {
            ApplicationInfo info = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData != null ? info.metaData.get(key) : null;
            return value != null ? String.valueOf(value) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
