package com.lanravo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.scottyab.rootbeer.RootBeer;
import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.MatchInfo;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.ReportScoreManager;
import com.lanravo.util.LanravoRandom;
import com.lanravo.util.LanravoRandomUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Static entry point of the Lanravo SDK. Calling launch with an Activity starts the SDK.
 */
public class Lanravo {

  private static final String METADATA_SERVER_URL = ".server_url";

  public static final String TAG = "LANRAVO";

  public static final String SKZ_PUBLISHER_ANALYTICS_EVENT = "PUBLISHER_METADATA";

  /**
   * Shared instance with underscore field naming, so a field such as reportedAt is written as
   * "reported_at".
   */
  public static final Gson GSON = new GsonBuilder()
      .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
      .create();
  /**
   * This is the request code used when starting the Lanravo activity.
   *
   * @see Activity#startActivityForResult(Intent, int)
   */
  public static final int START_LANRAVO_CODE = 2455;

  public static final String DEEP_LINK_URI = "deepLinkURI";

  /**
   * Set to true when a launch starts; nothing in this class sets it back to false.
   */
  public static boolean mIsLanravoActivityInForeground = false;
  private static MatchInfo mMatchInfo = null;
  private static HeartbeatPreferences heartbeatPreferences;
  private static class HeartbeatPreferences {
    /*
    GameSettings used for heartbeat functionality:
    HEARTBEAT_SECONDS: minimum interval between heartbeat server calls
    HEARTBEAT_STATUS: "OFF" disables heartbeats, "CASH" enables them only for cash tournaments
     */
    String heartbeatStatus;
    boolean enabled;
    Integer heartbeatSeconds;
    /**
     * Time of the last heartbeat sent, in epoch milliseconds.
     */
    long heartbeatTimestamp;

    HeartbeatPreferences(Activity activity) {
      LanravoPreferences preferences = LanravoPreferences.instance(activity);
      heartbeatStatus = preferences.getSetting(GameSetting.HEARTBEAT_STATUS);
      // Heartbeats are off for "OFF"; with "CASH" they run only in cash tournaments. Any other
      // value, null included, enables them. The tournament is only read when the status is "CASH".
      enabled = (!"CASH".equals(heartbeatStatus) || LanravoContext.getCurrentTournament().isCash()) && !"OFF".equals(heartbeatStatus);
      // A missing or non-numeric setting makes parseInt throw NumberFormatException, which reaches
      // the caller of updatePlayersCurrentScore.
      heartbeatSeconds = Integer.parseInt(preferences.getSetting(GameSetting.HEARTBEAT_SECONDS));
      // Starting at zero means the first score update of a match always sends a heartbeat.
      heartbeatTimestamp = 0L;
    }

    boolean shouldSendHeartbeat(long currTimestamp) {
      // With HEARTBEAT_SECONDS = 30, a heartbeat goes out only when at least 30000 ms have passed
      // since the last one.
      return currTimestamp - heartbeatPreferences.heartbeatTimestamp >= heartbeatPreferences.heartbeatSeconds * 1000;
    }
  }

  /**
   * Any instance creation fails, so all state lives in the static fields.
   */
  Lanravo() {
    throw new RuntimeException("Lanravo is intended to be used statically");
  }

  static {
    // Runs once when the class loads, so Match and Player are registered with the database helper
    // before any SDK call.
    LanravoDBHelper.register(
        Match.class,
        Player.class
    );
  }

  /**
   * Runs only after the control center reports a successful initialization.
   */
  static void handleLaunch(@NonNull final Activity activity) {
    mIsLanravoActivityInForeground = true;
    TrackManager.initTracker(activity.getApplicationContext());
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LanravoControlCenter.get().cancelUnfinishedGameNotification(activity);
        ArrayList<String> errors = AppUtils.checkVariables(activity);
        boolean emulator = AppUtils.isEmulator();
        // only print check warnings if everything is setup--otherwise warnings will be covered by
        // a declaration required message
        if (errors.size() == 0) {
          AppUtils.checkEnvironment(activity);
          AppUtils.checkAppCodeVersion(activity);
        }

        // Later checks replace this default in order. The root check runs last, so it overrides
        // the welcome flow.
        Class<?> activityClass = HomeActivity.class;

        LanravoPreferences preferences = LanravoPreferences.instance(activity);
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(activity);

        // Any match still pending from an earlier session is aborted before a screen is chosen.
        LanravoApplicationDelegate.getReportScoreUtils().abortPendingMatch(activity);

        // Skip the tutorial if the game toggles the flag.
        if ("YES".equalsIgnoreCase(preferences.getSkipFTUE())) {
          userPrefs.setSeenFTUE(true);
        }

        // First launch without the FTUE seen, or no grant yet: start with the welcome flow.
        if (!userPrefs.hasSeenFTUE() && userPrefs.isFirstLaunch()) {
          activityClass = WelcomeActivity.class;
        } else if (preferences.getGrant() == null) {
          activityClass = WelcomeActivity.class;
        }

        // Devices are only blocked against the live server.
        if (Lanravo.isDeviceRooted(activity)) {
          Log.w("Root", "Show root activity");
          activityClass = RootedDeviceDetected.class;
        }

        // Saves the server, game id and SDK version used by this launch.
        preferences.setLastKnownServerUrl(preferences.getServerUrl());
        preferences.setLastKnownGameId(preferences.getGameId());
        preferences.setLastKnownVersionCode(Lanravo.SDKVersionShort());

        Intent lanravo = new Intent(activity, activityClass);

        if (activityClass == HomeActivity.class) {
          // Only the home flow is asked to show a welcome-back check.
          lanravo.putExtra("SHOULD_CHECK_WELCOME_BACK", true);
        }

        if (errors.size() > 0) {
          lanravo.putStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS, errors);
        }
        if(emulator) {
          lanravo.putExtra(WelcomeActivity.EMULATOR_ERROR, "Emulated");
        }

        GameUtils.setGameActivity(activity);
        // The host activity can match the result in onActivityResult by START_LANRAVO_CODE.
        activity.startActivityForResult(lanravo, START_LANRAVO_CODE);
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        Intent intent = activity.getIntent();
        // A deep link is handled only when the home screen was opened and the launching intent has
        // a data URI.
        if (canProcessDeepLink(activityClass, intent)) {
          LanravoControlCenter.get().processDeepLinkIntent(intent);
        }
      }
    });

    // Runs on the calling thread, so it may run before the posted UI work.
    LanravoApplicationDelegate.getDeviceUtils().sendPreviousOrientation();
  }
  /**
   * Launches the Lanravo SDK, initializing with the specified activity
   */
  public static void launch(final Activity activity) {
    // create must come before get. Initialization ends either in handleLaunch or in a failure
    // dialog.
    LanravoControlCenter.create(activity);
    final LanravoControlCenter instance = LanravoControlCenter.get();
    LanravoControlCenter.InitializationListener listener = new LanravoControlCenter.InitializationListener() {
      @Override
      public void onSuccess() {
        handleLaunch(activity);
      }

      @Override
      public void onError(String errorMessage) {
        ContraUtils.log(Lanravo.TAG, "e", errorMessage);
        instance.showInitializationFailureDialog(activity, errorMessage);
      }
    };
    instance.initialize(activity, listener);
  }

  /**
   * Class names are compared by simple name, ignoring case.
   */
  private static boolean canProcessDeepLink(Class activityClass, Intent intent) {
    return activityClass.getSimpleName().equalsIgnoreCase(HomeActivity.class.getSimpleName())
        && intent != null && intent.getData() != null;
  }

  /**
   * Ends the current match by reporting a null score.
   * Use reportScore() instead of this method.
   */
  public static void abortMatch(Activity activity) {
    reportScore(activity, null);
  }

  /**
   * Reports the score of the current match, then returns to Lanravo and clears the match.
   * Does nothing if no match is in progress.
   */
  public static void reportScore(@NonNull final Activity activity, final BigDecimal score){
    // Without a match in progress nothing is reported and the listener never fires.
    if (LanravoContext.getCurrentMatch() == null) {
      return;
    }
    final LanravoControlCenter instance = LanravoControlCenter.get();
    instance.registerActivity(activity);
    GameUtils.setGameActivity(activity);
    instance.reportScore(activity, score, new ReportScoreManager.ReportScoreListener() {
      @Override
      public void onScoresReported() {
        instance.returnToLanravo(activity);
        instance.executeGameCleanup(activity);
        // Runs after returning to Lanravo and cleanup. It drops the cached MatchInfo and heartbeat
        // settings so the next match rebuilds them.
        finalizeMatch();
      }
    });
  }

  private static void finalizeMatch() {
    LanravoContext.clearCurrentMatch();
    mMatchInfo = null;
    heartbeatPreferences = null;
  }

  /**
   * This sets the Lanravo gameID for a Unity Game.
   */
  public static void setUnityGameId(Activity activity, String unityGameId) {
    // The instance call sets up the preferences before the static setter uses them.
    LanravoPreferences.instance(activity);
    LanravoPreferences.setUnityGameId(unityGameId);
  }

  /**
   * This sets the Lanravo game environment for a Unity Game.
   */
  public static void setUnityGameEnvironment(Activity activity, String environment) {
    LanravoPreferences.instance(activity);
    LanravoPreferences.setUnityGameEnvironment(environment);
  }

  /**
   * This returns true if a match is in progress, and false otherwise
   */
  public static boolean isMatchInProgress() {
    return LanravoContext.getCurrentMatch() != null;
  }

  /**
   * Returns the random number generator for the current match.
   */
  public static LanravoRandom getRandom() {
    return LanravoRandomUtils.getInstance(LanravoContext.getCurrentMatch()).getRandom();
  }

  /**
   * This registers a push token with Lanravo so that Lanravo can send remote notifications to
   * the current device.
   * @param context - the context
   * @param token - The push token
   */
  public static void registerPushToken(Context context, String token){
    PushRegistrationService.register(context, token);
  }

  /**
   * Sends the player's current score to Lanravo as a heartbeat, if heartbeats are enabled
   * and the configured interval has passed since the last one.
   *
   * @param score  score to report to Lanravo
   */
  public static void updatePlayersCurrentScore(Activity context, BigDecimal score) {
    // Built on the first score update of each match, because finalizeMatch clears it.
    if (heartbeatPreferences == null) {
      heartbeatPreferences = new HeartbeatPreferences(context);
    }
    if (!heartbeatPreferences.enabled) {
      return;
    }

    final long currTimestamp = new Date().getTime();
    if (heartbeatPreferences.shouldSendHeartbeat(currTimestamp)) {
      final ApiClient client = LanravoApplicationDelegate.getApiClient();

      final UserApi.HeartbeatScore heartbeatRequest = new UserApi.HeartbeatScore();
      heartbeatRequest.score = score;
      heartbeatRequest.reportedAt = DateUtils.getPreciseUtcDatetimeAsString();

      final LanravoUserPreferences lanravoUserPreferences = LanravoUserPreferences.instance(context.getApplicationContext());

      // Needs a current match that has a player for the stored user.
      client.user().createHeartbeatScore(
          lanravoUserPreferences.getUser().getId(),
          LanravoContext.getCurrentMatch().getId(),
          LanravoContext.getCurrentMatch().getPlayerByUser(lanravoUserPreferences.getUser()).getId(),
          heartbeatRequest,
          new Callback<Heartbeat>() {
            @Override
            public void failure(RetrofitError retrofitError) {
            }

            @Override
            public void success(Heartbeat heartbeat, Response response) {
            }
          });
      // The timestamp moves as soon as the request is sent, and both callbacks ignore the outcome.
      // A failed heartbeat therefore still waits a full interval.
      heartbeatPreferences.heartbeatTimestamp = currTimestamp;
    }
  }

  /**
   * This will return the match rules for the current match. A match must be in progress.
   */
  public static Map<String, String> getMatchRules(){
    Map<String, String> rulesMap = new HashMap<>();
    // Needs a match in progress. If two rules share a name, the later one wins.
    for (Tournament.Rule rule : LanravoContext.getCurrentMatch().getRules()) {
      rulesMap.put(rule.getName(), rule.getValue());
    }
    return rulesMap;
  }

  /**
   * This will return a MatchInfo instance that contains information about the
   * current match
   * @param activity - current activity
   * @return Information about the current match
   */
  @Nullable
  public static MatchInfo getMatchInfo(Activity activity){
    // Cached until finalizeMatch, so it shows the tournament and match as they were on the first
    // call.
    if (mMatchInfo == null) {
      LanravoPreferences.instance(activity);
      Tournament tournament = LanravoContext.getCurrentTournament();
      mMatchInfo = new MatchInfo(tournament, LanravoContext.getCurrentMatch());
    }
    return mMatchInfo;
  }

  /**
   * Add String metadata analytics for current match.
   * Up to 10 String entries are tracked as a publisher metadata event.
   * @param metaDataMap Run time data for this match
   * @param reset not used
   */
  public static void addMetadataForMatchInProgress(Map<?,?> metaDataMap, boolean reset) {
    Map<String, String> metaDataToTrack = new HashMap<>();
    // Only HashMap instances, subclasses included, are tracked. Any other Map sends no event,
    // while an empty HashMap still sends one.
    if (metaDataMap != null && metaDataMap instanceof HashMap) {
      for (Map.Entry<?,?> entry : metaDataMap.entrySet()) {
        Object key = entry.getKey();
        Object value = entry.getValue();
        // Entries whose key or value is not a String are skipped. Which ten entries are kept
        // follows HashMap iteration order.
        if (key instanceof String && value instanceof String && metaDataToTrack.size() < 10) {
          metaDataToTrack.put((String)key, (String)value);
        }
      }
      LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(SKZ_PUBLISHER_ANALYTICS_EVENT, metaDataToTrack, null);
    }
  }

  /**
   * Add String metadata analytics for current match, given as a JSON object.
   * @param metaDataJson Run time data for this match
   * @param reset not used
   * @throws JSONException
   */
  public static void addMetadataForUnityMatchInProgress(String metaDataJson, boolean reset) throws JSONException {
    Map<String, String> metaDataMap = new HashMap<>();
    // Invalid JSON throws JSONException before anything is tracked.
    JSONObject jsonObject = new JSONObject(metaDataJson);
    Iterator<String> iterator = jsonObject.keys();
    while(iterator.hasNext()) {
      String key = iterator.next();
      // getString turns non-string JSON values into their string form.
      metaDataMap.put(key, jsonObject.getString(key));
    }
    addMetadataForMatchInProgress(metaDataMap, reset);
  }

  /**
   * This will return the current user's display name, if one exists.
   * Otherwise, it will return an empty string.
   */
  public static String currentUserDisplayName(Activity activity) {
    User user = LanravoUserPreferences.instance(activity.getApplicationContext()).getUser();
    // Returns an empty string when no user is stored.
    return user == null ? "" : user.getUsername();
  }

  /**
   * This will return the player for the current user, or null if no match is in progress.
   */
  public static Player player(Activity activity) {
    User currentUser = LanravoUserPreferences.instance(activity).getUser();
    if (LanravoContext.getCurrentMatch() != null) {
      return LanravoContext.getCurrentMatch().getPlayerByUser(currentUser);
    }
    return null;
  }

  /**
   * This will return the player details for the current user.
   */
  public static LanravoPlayer getPlayerDetails(Activity activity) {
    User currentUser = LanravoUserPreferences.instance(activity).getUser();
    return new LanravoPlayer(currentUser);
  }

  private static String getMatchInfoJsonString(Activity activity) {
    // Uses default field naming instead of GSON, so the JSON keys match the Java field names.
    Gson gson = new Gson();
    MatchInfo match = getMatchInfo(activity);
    return gson.toJson(match);
  }

  /**
   * The suffix is the full metadata key. Returns null when the key is absent or the package lookup
   * fails; non-string values are converted with String.valueOf.
   */
  private static String getMetadata(String suffix, Activity activity) {
    String metaVal = null;
    try {
      ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      if(ai.metaData != null) {
        Object obj = ai.metaData.get(suffix);
        if(obj != null) {
          metaVal = String.valueOf(obj);
        }
      }
    } catch(PackageManager.NameNotFoundException nnfe) {
      ContraUtils.log("Lanravo", "e", nnfe, "Could not get metadata with name " + suffix);
    }
    return metaVal;
  }

  private static String getServerUrl(Activity activity) {
    String serverUrl = LanravoPreferences.instance(activity).getServerUrl();

    // A null or empty stored URL falls back to metadata. Live is chosen only if
    // "lanravo_production" reads as true, ignoring case; otherwise sandbox is used.
    if(null == serverUrl || "".equals(serverUrl)) {
      serverUrl = Boolean.parseBoolean(getMetadata("lanravo_production", activity)) ? "https://live.service.example" : "https://sandbox.service.example";
    }

    return serverUrl;
  }

  private static boolean isDeviceRooted(Activity activity) {
    RootBeer rootBeer = new RootBeer(activity);
    Log.w("Root", "Is device rooted: " + rootBeer.isRooted());
    boolean isLiveEnv = shouldBlockDevice(activity);
    return isLiveEnv? (rootBeer.isRooted()) : false;
  }

  private static boolean shouldBlockDevice(Activity activity) {
    // Exact string match, so any other spelling of the live URL counts as not live.
    boolean isLiveEnv = LanravoPreferences.instance(activity).getApiUrl().equals("https://live.service.example");
    return isLiveEnv;
  }


  /**
   * This value is also saved as the last known version code at launch.
   */
  public static String SDKVersionShort() {
    return BuildConfig.VERSION_NAME;
  }
}
