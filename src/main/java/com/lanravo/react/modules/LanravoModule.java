package com.lanravo.react.modules;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoBaseActivity;
import com.lanravo.util.LanravoBaseNativeActivity;
import com.lanravo.util.deeplink.DeepLinkUtil;

/**
 * The SDK's main module for the JS home screen: native code sends it events through the static
 * methods, and JS reports the home screen mounting and starts matches.
 */
public class LanravoModule extends ReactContextBaseJavaModule {

  private static final String NAME = "LanravoModule";

  private static LanravoModule sInstance;

  private final DeepLinkUtil mDeepLinkUtil;
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());

  public LanravoModule(ReactApplicationContext reactContext, DeepLinkUtil deepLinkUtil) {
    super(reactContext);
    mDeepLinkUtil = deepLinkUtil;
    sInstance = this;
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * The module of the current React instance, or null before one exists.
   */
  @Nullable
  public static LanravoModule getInstance() {
    return sInstance;
  }

  /**
   * JS reports that the home screen mounted or unmounted. Once it is mounted, a deep link that
   * waited for it is processed.
   */
  @ReactMethod
  public void homeScreenMountChanged(boolean isMounted) {
    mMainHandler.post(() -> {
      HomeActivity homeActivity = HomeActivity.getHomeActivity();
      if (homeActivity != null) {
        homeActivity.onHomeScreenMountChanged(isMounted);
      }
      mDeepLinkUtil.setHomeScreenMounted(isMounted);
      if (isMounted) {
        mDeepLinkUtil.processPendingDeepLinkIntent(false);
      }
    });
  }

  /**
   * JS starts a match with the match JSON the server sent, tournament and players included. The
   * match becomes the current one and the home screen returns to the game to play it.
   */
  @ReactMethod
  public void startMatch(String matchJson) {
    Match match = Lanravo.GSON.fromJson(matchJson, Match.class);
    LanravoContext.setCurrentMatch(match);
    Tournament tournament = match.getTournament();
    if (tournament != null && tournament.isSynchronous()) {
      LanravoBaseActivity.setSyncMatchInProgress();
      LanravoBaseNativeActivity.setSyncMatchInProgress();
    }
    User user = LanravoUserPreferences.instance(getReactApplicationContext()).getUser();
    if (user != null) {
      LanravoApplicationDelegate.getReportScoreUtils().setPendingMatch(user, match);
    }
    mMainHandler.post(() -> {
      HomeActivity homeActivity = HomeActivity.getHomeActivity();
      if (homeActivity != null) {
        GameUtils.startMatch(homeActivity);
      }
    });
  }

  public static void pushTicketzOTA() {
    emit("PushTicketzOTA", null);
  }

  /**
   * A player who signed in with single sign-on skips the first-time tutorials.
   */
  public static void disableTutorialsForLogin(Context context) {
    LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(context);
    userPreferences.setSeenFTUE(true);
    userPreferences.setSeenStoreTutorial(true);
    userPreferences.setSeenMainTutorial(true);
    userPreferences.setSeenCashTutorial(true);
  }

  public static void suspendHomeScreenState(boolean suspend) {
    emit("SuspendHomeScreenState", suspend);
  }

  /**
   * Opens the JS save-account flow and records that its screen is up. The callback, when given,
   * is invoked once the flow has been sent to JS.
   */
  public static void displaySaveAccountFlow(WritableMap dateOfBirthOptions, WritableMap navigationOptions,
      WritableMap verifyOptions, @Nullable Callback callback) {
    if (sInstance == null) {
      return;
    }
    LanravoPreferences.instance(sInstance.getReactApplicationContext()).setOnSaveAccountScreen(true);
    WritableMap params = Arguments.createMap();
    params.putMap("dateOfBirthOptions", dateOfBirthOptions);
    params.putMap("navigationOptions", navigationOptions);
    params.putMap("verifyOptions", verifyOptions);
    emit("DisplaySaveAccountFlow", params);
    if (callback != null) {
      callback.invoke();
    }
  }

  public static void disconnectChat() {
    emit("DisconnectChat", null);
  }

  public static void sendUserLogOutCancelSyncMatchmaking() {
    emit("UserLogOutCancelSyncMatchmaking", null);
  }

  public static void sendUserLogOutEvent() {
    emit("UserLogOut", null);
  }

  public static void startTabTutorial() {
    emit("StartTabTutorial", null);
  }

  public static void sendHomeScreenDidAppear() {
    emit("HomeScreenDidAppear", null);
  }

  /**
   * Asks JS to reload the user, for example after a withdrawal changed the balance.
   */
  public static void updateUser() {
    emit("UpdateUser", null);
  }

  /**
   * Events are dropped while there is no module, that is before the React instance exists.
   */
  private static void emit(String eventName, @Nullable Object data) {
    if (sInstance != null) {
      sInstance.getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(eventName, data);
    }
  }
}
