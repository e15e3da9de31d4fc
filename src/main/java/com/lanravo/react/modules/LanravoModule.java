/*
 * Bridges the JS home screen and native code in both directions. JS calls the @ReactMethod methods
 * on React Native's module thread, so most of them hop to the main thread through mMainHandler,
 * usually via onHomeActivity. They act only if a HomeActivity exists when the posted block runs.
 * Native code calls the static methods, which go through sInstance to emit device events to JS or
 * write user preferences. Calls made before any module exists are dropped silently.
 */
package com.lanravo.react.modules;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.MyAccountFragment.MyAccountFragment;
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
 * methods, and JS reports the home screen mounting, starts matches, reaches the home screen's
 * native calls and stores the badge values only it knows.
 */
public class LanravoModule extends ReactContextBaseJavaModule {

    private static final String NAME = "LanravoModule";

    /**
     * Set by each new module, that is once per React context, and never cleared here. Every static
     * call below goes through it.
     */
    private static LanravoModule sInstance;

    private final DeepLinkUtil mDeepLinkUtil;
    /**
     * Posting to the main looper is how calls arriving on the bridge thread reach activity and
     * fragment code, which must run on the main thread.
     */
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
        // Order matters here. The activity is told first. DeepLinkUtil then records the mount
        // state before it is asked to process a waiting link, so that link sees the home screen as
        // mounted.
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
        // Parsing happens on the bridge thread before anything else. If matchJson is malformed,
        // Gson throws here and nothing has changed yet.
        Match match = Lanravo.GSON.fromJson(matchJson, Match.class);
        // The current match and the sync flags are set right away, not in the posted block, so
        // they are in place even if no HomeActivity exists to start the game.
        LanravoContext.setCurrentMatch(match);
        Tournament tournament = match.getTournament();
        // Only a synchronous tournament sets the flag, and it is set on both base activity
        // classes.
        if (tournament != null && tournament.isSynchronous()) {
            LanravoBaseActivity.setSyncMatchInProgress();
            LanravoBaseNativeActivity.setSyncMatchInProgress();
        }
        User user = LanravoUserPreferences.instance(getReactApplicationContext()).getUser();
        // Without a stored user, no pending match is recorded with the score-report utility.
        if (user != null) {
            LanravoApplicationDelegate.getReportScoreUtils().setPendingMatch(user, match);
        }
        mMainHandler.post(() -> {
            HomeActivity homeActivity = HomeActivity.getHomeActivity();
            if (homeActivity != null) {
                // Without a HomeActivity the match stays current, but the game is not started from
                // here.
                GameUtils.startMatch(homeActivity);
            }
        });
    }

    @ReactMethod
    public void gotoDestination(String location, ReadableMap query, ReadableMap extras) {
        // The ReadableMaps are handed on unchanged; the activity reads them later on the main
        // thread.
        onHomeActivity(homeActivity -> homeActivity.gotoDestination(location, query, extras));
    }

    @ReactMethod
    public void showPromoCodeCongrats(ReadableMap promoData) {
        onHomeActivity(homeActivity -> homeActivity.showPromoCodeCongrats(promoData));
    }

    @ReactMethod
    public void gotoReplay(String matchJson, ReadableMap firstPlayer, ReadableMap secondPlayer) {
        // As in startMatch, the match is parsed on the bridge thread, and only the parsed object
        // is passed to the main thread.
        Match match = Lanravo.GSON.fromJson(matchJson, Match.class);
        onHomeActivity(homeActivity -> homeActivity.gotoReplay(match, firstPlayer, secondPlayer));
    }

    @ReactMethod
    public void presentShareView(String subject, String content, String token, String fileURI,
            boolean screenshot) {
        onHomeActivity(homeActivity -> homeActivity.presentShareView(subject, content, token, fileURI, screenshot));
    }

    @ReactMethod
    public void showInterstitialForAdUnit(String adUnitId, Callback callback) {
        // The JS callback travels with the call. If no HomeActivity exists when the block runs, it
        // is never invoked.
        onHomeActivity(homeActivity -> homeActivity.showInterstitialForAdUnit(adUnitId, callback));
    }

    /**
     * Blocks until the player answers the screen-capture prompt, so it runs on the calling thread:
     * on the main thread the answer could never arrive.
     */
    @ReactMethod
    public void checkScreenRecordPermission() {
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        if (homeActivity != null) {
            // Without a HomeActivity this returns at once, without prompting.
            homeActivity.checkScreenRecordPermission();
        }
    }

    @ReactMethod
    public void isTutorialExists(Callback callback) {
        // The answer goes back to JS through the callback. With no HomeActivity the callback is
        // never called, so JS gets no answer.
        onHomeActivity(homeActivity -> callback.invoke(homeActivity.isTutorialExists()));
    }

    @ReactMethod
    public void showMainTutorial() {
        onHomeActivity(HomeActivity::showMainTutorial);
    }

    @ReactMethod
    public void updateUnreadMessagesCountElements() {
        onHomeActivity(HomeActivity::updateUnreadMessagesCountElements);
    }

    @ReactMethod
    public void fetchDeviceContacts(Callback callback) {
        // The React application context is passed along with the callback for the activity to use.
        onHomeActivity(homeActivity -> homeActivity.fetchDeviceContacts(callback, getReactApplicationContext()));
    }

    @ReactMethod
    public void sendLocalNotification(String title, String text) {
        onHomeActivity(homeActivity -> homeActivity.sendLocalNotification(title, text));
    }

    @ReactMethod
    public void onChatClientConnectionChanged(boolean isConnected) {
        onHomeActivity(homeActivity -> homeActivity.onChatClientConnectionChanged(isConnected));
    }

    @ReactMethod
    public void setCurrentChatRoomName(String name) {
        // A static setter, so it needs no HomeActivity and runs directly on the bridge thread.
        HomeActivity.setCurrentChatRoomName(name);
    }

    @ReactMethod
    public void handleWrongGameDeepLink(String gameName, String matchId, String matchCode, int type) {
        // Goes straight to DeepLinkUtil on the calling thread, without the main-thread hop that
        // the other calls use.
        mDeepLinkUtil.handleWrongGameDeepLink(gameName, matchId, matchCode, type);
    }

    /**
     * JS reports that the save-account flow finished; an open My Account screen closes.
     */
    @ReactMethod
    public void onAccountSaved() {
        onHomeActivity(homeActivity -> {
            // Only the fragment currently found in the contents container is checked; any other
            // fragment there is left as it is.
            Fragment shown = homeActivity.getSupportFragmentManager().findFragmentById(R.id.contents_container);
            if (shown instanceof MyAccountFragment) {
                ((MyAccountFragment) shown).onAccountSaved();
            }
        });
    }

    /**
     * The badge values only JS knows. The chat badge refreshes on updateUnreadMessagesCountElements,
     * the trophy badge when its value changes.
     */
    @ReactMethod
    public void setUnreadChatMessageCount(int count) {
        // Runs directly on the bridge thread and only writes the count to user preferences; native
        // screens read it from there.
        LanravoUserPreferences.instance(getReactApplicationContext()).setUnreadChatMessageCount(count);
    }

    @ReactMethod
    public void setUnclaimedTrophies(int count) {
        // Like the chat count, this is only written to user preferences on the calling thread.
        LanravoUserPreferences.instance(getReactApplicationContext()).setUnclaimedTrophies(count);
    }

    @ReactMethod
    public void setShouldShowLTO(boolean show) {
        // Only stored; nothing is shown or hidden here.
        LanravoUserPreferences.instance(getReactApplicationContext()).setShouldShowLTO(show);
    }

    @ReactMethod
    public void setCurrentlySyncMatchmaking(boolean matchmaking) {
        // Records in user preferences whether JS is matchmaking right now.
        LanravoUserPreferences.instance(getReactApplicationContext()).setCurrentlySyncMatchmaking(matchmaking);
    }

    /**
     * Runs the call on the main thread with the current HomeActivity; nothing happens without one.
     */
    private void onHomeActivity(HomeActivityCall call) {
        // HomeActivity is looked up when the posted block runs, not when the call arrives. With
        // none, the call is dropped, and any callback it carried is never invoked.
        mMainHandler.post(() -> {
            HomeActivity homeActivity = HomeActivity.getHomeActivity();
            if (homeActivity != null) {
                call.run(homeActivity);
            }
        });
    }

    /**
     * A one-method interface, so each ReactMethod can pass a lambda or a method reference such as
     * HomeActivity::showMainTutorial.
     */
    private interface HomeActivityCall {
        void run(HomeActivity homeActivity);
    }

    public static void pushTicketzOTA() {
        // Like every static sender below, this goes through emit and is dropped if no module
        // exists.
        emit("PushTicketzOTA", null);
    }

    /**
     * A player who signed in with single sign-on skips the first-time tutorials.
     */
    public static void disableTutorialsForLogin(Context context) {
        // All four tutorial flags are set together, so none of the first-time tutorials is offered
        // to this player.
        LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(context);
        userPreferences.setSeenFTUE(true);
        userPreferences.setSeenStoreTutorial(true);
        userPreferences.setSeenMainTutorial(true);
        userPreferences.setSeenCashTutorial(true);
    }

    public static void suspendHomeScreenState(boolean suspend) {
        // The boolean goes to JS as the event payload.
        emit("SuspendHomeScreenState", suspend);
    }

    /**
     * Opens the JS save-account flow and records that its screen is up. The callback, when given,
     * is invoked once the flow has been sent to JS.
     */
    public static void displaySaveAccountFlow(WritableMap dateOfBirthOptions, WritableMap navigationOptions,
            WritableMap verifyOptions, @Nullable Callback callback) {
        // Without a module nothing is stored or sent, and the callback is never invoked.
        if (sInstance == null) {
            return;
        }
        // The flag is written before the event is sent, so native code already sees the
        // save-account screen as up while JS opens it.
        LanravoPreferences.instance(sInstance.getReactApplicationContext()).setOnSaveAccountScreen(true);
        WritableMap params = Arguments.createMap();
        params.putMap("dateOfBirthOptions", dateOfBirthOptions);
        params.putMap("navigationOptions", navigationOptions);
        params.putMap("verifyOptions", verifyOptions);
        // The three option maps are nested under fixed keys in one payload.
        emit("DisplaySaveAccountFlow", params);
        // Runs right after the event is handed to the bridge, not after JS has shown the flow.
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
        // The module's own React context is used, so events go to the newest React instance that
        // built a module.
        if (sInstance != null) {
            sInstance.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, data);
        }
    }
}
