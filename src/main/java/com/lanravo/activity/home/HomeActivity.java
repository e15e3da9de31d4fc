/*
 * Runs the app's main Android screen: a drawer layout hosting a React Native home view, with
 * native fragments pushed on top for menu items, deep links and push notifications. The main
 * lifecycle callbacks resume and pause the shared ReactInstanceManager, the event buses and the
 * session owner, and they return early when the app runs inside Unity and the Unity activity is
 * gone. Navigation requests come from React Native, push messages and the menu drawer, and mostly
 * end in navigateTo, onNavItemSelected, clearFragments or a tab switch, with mPushedFragments
 * tracking what was pushed. Native code talks back to JavaScript through the static
 * emitRCTDeviceEvent helpers, while a Dagger subcomponent supplies the Controller that handles
 * push, billing and UI setup. The class also handles sharing with screenshots, interstitial ads,
 * exporting device contacts, local notifications and the screen-recording permission.
 */
package com.lanravo.activity.home;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.PixelUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.imagepicker.permissions.OnImagePickerPermissionsCallback;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.AchievementsFragment;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.GeneralTrophiesFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.MenuDrawerFragment;
import com.lanravo.fragment.MyAccountFragment.MyAccountFragment;
import com.lanravo.fragment.PickAvatarFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.ReplayBetaFragment;
import com.lanravo.fragment.ShoutoutsFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.fragment.WatchReplayFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.PromoClaimedDialog;
import com.lanravo.model.Contact;
import com.lanravo.model.Match;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.Player;
import com.lanravo.model.PromoCode;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.push.PushRoutingService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ApplicationBadgeManager;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.GameUtils;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.SKZCrashlyticsUtils;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.UnityUtils;
import com.lanravo.util.UserUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import dagger.Binds;
import dagger.BindsInstance;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Scope;

import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * This class is responsible for handling the drawing and interacting with all of the
 * main interactions within the Application such as Quickplay, Replays, Tournaments
 * and Games.
 */
public class HomeActivity
        extends LanravoInternalActivity
        implements MenuDrawerFragment.NavigationDrawerCallbacks
        , ForgotLoginDialog.ResetPasswordListener
        , InAppNotification.NotificationCallback
        , DrawerLayout.DrawerListener
        , DefaultHardwareBackBtnHandler
        , SharedPreferences.OnSharedPreferenceChangeListener
        , OnImagePickerPermissionsCallback
        , ReactInstanceManager.ReactInstanceEventListener
        , LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, HomeActivity>
{

    /**
     * Request code for the screen-capture consent screen; onActivityResult matches it to release
     * the thread waiting in checkScreenRecordPermission.
     */
    private static final int SCREEN_RECORDING_PERMISSION_CODE = 17;
    /**
     * Request code for the Google Play services error dialog that onResume shows when services are
     * unavailable; onActivityResult has no branch for it, so its result goes to super.
     */
    private static final int GMS_REQUEST = 12345;

    /**
     * Bundle key under which gotoDestination passes the trophy owner's id to
     * GeneralTrophiesFragment; the value is always stored as a string.
     */
    private static final String USER_ID = ".userID";
    public static boolean mIsLandscape;
    public static boolean mIsGalaxyS8;
    /**
     * Static so the static emitRCTDeviceEvent helpers can reach React Native without an activity
     * reference; onCreate assigns it from the Controller.
     */
    private static ReactInstanceManager sReactInstanceManager;
    /**
     * Only toggleWelcomeBackCheck raises it, and nothing here clears it; together with
     * sHasCheckedWelcomeBack it limits the welcome-back modal to one attempt while the class stays
     * loaded.
     */
    private static boolean sShouldCheckWelcomeBack;
    private static boolean sHasCheckedWelcomeBack;
    /**
     * The live instance that getHomeActivity returns; onCreate sets it, and onDestroy clears it
     * only if it still points to the instance being destroyed.
     */
    private static HomeActivity sHomeActivity;
    private static boolean hasMatchResult;
    private static final String PRESENT_DEEPLINK_FRIEND_TOURNAMENT =
            "PresentDeeplinkFriendTournament";
    private static final String REDBOX_PERMISSION_MESSAGE = "Overlay permissions needs to be granted"
            + " in order for react native apps to run in dev mode";
    /**
     * True between onStart and onStop of a running instance; it is left unchanged when the Unity
     * check makes those callbacks return early.
     */
    static boolean isActive;
    // UI
    private MenuDrawerFragment mMenuDrawerFragment;
    private ReactApplicationContext reactContext;
    private boolean isActivityFirstCreated;
    private NotificationChannel mChannel;
    /**
     * Used both as the id of the channel built in initializeNotificationChannel and on every local
     * notification, so the two always match.
     */
    private String CHANNEL_ID = "lanravoNotification";
    private String CHANNEL_NAME = "syncNotification";
    private boolean mIsHomeScreenMounted;
    /**
     * Stops fetchDeviceContacts from starting a second request while one is in flight; cleared
     * just before the stored callback is invoked.
     */
    private boolean mIsFetchingContacts;
    /**
     * Callback from the latest accepted fetchDeviceContacts call; the pending fetch delivers its
     * results here.
     */
    private com.facebook.react.bridge.Callback mContactsCallback;
    private boolean isRegistered = false;
    private boolean mDidNavigatePush;
    private MotionEvent mMatchStreamFirstTouchEvent;
    private MotionEvent mMatchStreamLastTouchEvent;
    private View mMatchStreamListView;

    // repositories
    @Inject
    @NonNull
    LanravoApi mLanravoApi;
    @Inject
    @NonNull
    PreferencesManager.LanravoManager mLanravoPreferences;
    @Inject
    @NonNull
    LanravoReactNativeController mReactController;
    @Inject
    @NonNull
    SKZCrashlyticsUtils mSKZCrashlyticsUtils;
    /**
     * Fragments pushed on top of the home view, tracked so clearFragments can remove them; created
     * in onCreate after the Unity check, so it stays null if onCreate returned early.
     */
    private Set<Fragment> mPushedFragments;
    /**
     * Makes setupBackground apply the themed background once, even though both onCreate and
     * onReactContextInitialized call it.
     */
    private boolean hasSetupBackground = false;
    @Inject
    @NonNull
    Controller mController;
    private boolean mScreenRecordPermissionsAcquired;
    /**
     * Zero-permit semaphore created for each request in checkScreenRecordPermission; the
     * requesting thread waits on it until onActivityResult releases it.
     */
    private Semaphore mScreenRecordingSemaphore;
    @Inject
    @NonNull
    DeepLinkUtil mDeepLinkUtil;
    @NonNull
    @Inject
    CognitoLifecycleOwner mCognitoLifecycleOwner;
    @NonNull
    @Inject
    UserApi mUserApi;

    /**
     * Gets runtime permission results before super does in onRequestPermissionsResult; each
     * setPermissionListener call replaces it.
     */
    private PermissionListener listener;

    /**
     * Holds the per-activity subcomponent that inject builds.
     */
    private Component mHomeActivityComponent;

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, HomeActivity homeActivity) {
        // Builds a fresh Dagger subcomponent for this activity, binding the instance itself
        // through the builder, then fills the @Inject fields; because Controller is bound in the
        // activity scope, each activity instance gets its own controller.
        mHomeActivityComponent = component
                .homeActivityBuilder()
                .homeActivity(homeActivity)
                .activityModule(new ActivityModule())
                .build();
        mHomeActivityComponent.inject(this);
    }

// ************************************
// BEGIN Android Lifecycle Methods
// ************************************


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so every injected field is already set for
        // anything super.onCreate triggers and for the rest of this method.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);

        super.onCreate(savedInstanceState);
        // The controller gets the activity before any of the setup calls below that go through it.
        mController.setActivity(this);
        sHomeActivity = this;
        LanravoUserPreferences.instance(this).registerOnSharedPreferenceChangeListener(this);
        ContraUtils.log(getClass().getSimpleName(), "d", "onCreate");
        // Inside Unity with a dead Unity activity, the rest of setup is skipped; onResume then
        // restarts Unity and finishes this activity.
        if(isUnityDestroyed()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onCreate skip for Unity");
            return;
        }
        mLanravoPreferences.setOnSaveAccountScreen(false);

        // Cached in the static field; emitRCTDeviceEvent, setupBackground, back handling, key
        // handling and the host resume and pause calls all use this instance.
        sReactInstanceManager = mController.getReactInstanceManager();
        // In developer mode, the logger for the AWS SDK package is set to log everything.
        if (mController.useDeveloperSupport()) {
            Logger.getLogger("com.amazonaws").setLevel(Level.ALL);
        }

        setContentView(R.layout.activity_home);
        mPushedFragments = new HashSet<>();

        // The drawer fragment is declared in the layout, so it exists right after setContentView;
        // setUp below connects it to the DrawerLayout.
        mMenuDrawerFragment = (MenuDrawerFragment) getSupportFragmentManager().findFragmentById(
                R.id.navigation_drawer);

        // listen to the drawer opening to refresh its contents
        DrawerLayout drawerLayout = byId(R.id.drawer_layout);
        // Registered so onDrawerOpened can refresh the drawer contents each time it opens.
        drawerLayout.addDrawerListener(this);

        // If the style manager defines "backgroundViewGradient", its colors fill the drawer layout
        // from top to bottom; if not, the layout keeps its XML background.
        int[] gradient = ReactStyleManagerModule.getGradientsByKey("backgroundViewGradient");
        if (gradient != null) {
            drawerLayout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient));
        }

        // Fire-and-forget fetch; replaySettingsCallback stores the result in the global
        // preferences.
        mLanravoApi.getReplaySettings(replaySettingsCallback());
        PushRegistrationService.register(getApplicationContext());

        // A check-in is sent only when a user is stored, and both outcomes are only logged.
        if (null != mLanravoUserPreferences.getUser()) {
            mUserApi.userCheckin(mLanravoUserPreferences.getUser().getId()
                    , new UserApi.DummyRequest()
                    , new LanravoCallback<Response>(this, false) {
                        @Override
                        public void success(Response response) {
                            ContraUtils.log(getClass().getSimpleName(), "i", "getUserCheckin success");
                        }

                        @Override
                        public void failure(SkillzError error) {
                            ContraUtils.log(getClass().getSimpleName(), "e", "getUserCheckin failure");
                        }
                    });

        }

        // Set up the drawer.
        mMenuDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);

        isActivityFirstCreated = true;

        //if this flag is true then user comes from single sign on
        //so need to disable FTUE tutorials
        Bundle args = getIntent().getExtras();
        toggleFTUETutorialsForSSOUser(args);
        toggleWelcomeBackCheck(args);
        mController.setupReactRootView(args);
        handleHomeScreenSuspensionForPLOW(args);

        // The one-shot launch flags are removed so later reads of this same intent no longer see
        // them.
        getIntent().removeExtra("USER_DID_LOGIN");
        getIntent().removeExtra("LAUNCH_SSO");
        getIntent().removeExtra("BEGIN_FTUE_MATCH");
        getIntent().removeExtra("FTUE_TOURNAMENT");
        // SYSTEM_UI_FLAG_LOW_PROFILE dims the system bars instead of hiding them.
        setupPermanentNavMenu();
        setupBackground();
        mController.setupSystemUiVisibility(android.os.Build.MODEL);

        // A pending deep-link host takes priority over a pending deep-link intent; onCreate passes
        // false, while onResume makes the same choice and passes true.
        if (mDeepLinkUtil.hasPendingDeepLinkHost()) {
            mDeepLinkUtil.processPendingDeepLinkHost(false);
        } else {
            mDeepLinkUtil.processPendingDeepLinkIntent(false);
        }
        mSKZCrashlyticsUtils.updateCrashlyticsData();
    }

    /**
     * Turns off the first-time tutorials only when the launch extras carry USER_DID_LOGIN set to
     * true; missing extras or a false flag change nothing.
     */
    private void toggleFTUETutorialsForSSOUser(Bundle extras) {
        if(extras != null) {
            if (extras.getBoolean("USER_DID_LOGIN", false)) {
                LanravoModule.disableTutorialsForLogin(getApplicationContext());
            }
        }
    }

    /**
     * Can only raise the static welcome-back flag; a launch without SHOULD_CHECK_WELCOME_BACK
     * leaves an earlier true value in place.
     */
    private void toggleWelcomeBackCheck(Bundle extras) {
        if (extras == null) {
            return;
        }

        boolean shouldCheckWelcomeBack = extras.getBoolean("SHOULD_CHECK_WELCOME_BACK", false);
        if (shouldCheckWelcomeBack) {
            sShouldCheckWelcomeBack = true;
        }
    }

    /**
     * Any non-null "plow_type" extra, of any type, suspends the home screen state and marks the
     * home screen as mounted, which also runs the controller's pending push deep-link handling.
     */
    private void handleHomeScreenSuspensionForPLOW(Bundle extras) {

        if (extras != null) {
            Object type = extras.get("plow_type");

            if (type != null) {
                LanravoModule.suspendHomeScreenState(true);
                onHomeScreenMountChanged(true);
            }
        }
    }

    private void setupPermanentNavMenu() {
        final View decorView = getWindow().getDecorView();
        final int options = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(options);
    }

    /**
     * Applies the themed background once, and only after React Native has a context with an active
     * catalyst instance; if onCreate runs too early, onReactContextInitialized calls it again.
     */
    private void setupBackground() {
        if (sReactInstanceManager != null &&
                sReactInstanceManager.getCurrentReactContext() != null &&
                sReactInstanceManager.getCurrentReactContext().hasActiveCatalystInstance()) {
            if (!hasSetupBackground) {
                hasSetupBackground = true;
                ImageView backgroundContainer = byId(R.id.background_container);
                Object background =
                        LanravoStyleManager.getBackground(this);
                // The style manager may return a Drawable, which is set directly, or a Uri, which
                // Picasso loads asynchronously; any other result leaves the view unchanged.
                if (background instanceof Drawable) {
                    backgroundContainer.setBackground((Drawable) background);
                } else if (background instanceof Uri) {
                    Picasso.with(this).load((Uri) background).into(backgroundContainer);
                }
            }
        }
    }

    /**
     * Positioning and size for react view.
     * @param frame size
     * @return return params
     */
    private FrameLayout.LayoutParams getContentViewLayoutParams(ReadableMap frame) {
        // Converts the frame's dp values to pixels and truncates them to ints; for example, x 10,
        // y 20, width 100 and height 50 at density 2 give a 200 by 100 view placed 20 px from the
        // left and 40 px from the top.
        float top = PixelUtil.toPixelFromDIP(frame.getDouble("y"));
        float left = PixelUtil.toPixelFromDIP(frame.getDouble("x"));
        float width = PixelUtil.toPixelFromDIP(frame.getDouble("width"));
        float height = PixelUtil.toPixelFromDIP(frame.getDouble("height"));

        // Wrapping in MarginLayoutParams lets the FrameLayout params take the size and margins in
        // one constructor; the right and bottom margins stay zero.
        ViewGroup.MarginLayoutParams margins =
                new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams((int) width, (int) height));
        margins.setMargins((int) left, (int) top, 0, 0);
        return new FrameLayout.LayoutParams(margins);
    }

    /**
     * Shows promo code modal dialog.
     * @param promoData promo code data
     */
    public void showPromoCodeCongrats(ReadableMap promoData) {
        PromoClaimedDialog df =
                PromoClaimedDialog.newInstance(PromoCode.createFromReadableMap(promoData));
        df.show(getSupportFragmentManager(), "claimed");
        // The user refresh is started right after the dialog is shown and does not wait for it to
        // close.
        UserUtils.updateUser(this);
    }

    /**
     * Handles redirection of user based on the information from the deep link url.
     * @param location Location to be redirected
     * @param queryObject Embedded data
     * @param extras Additional data
     */
    public void gotoDestination(String location, ReadableMap queryObject, ReadableMap extras) {
        // Most destinations clear the pushed fragments first. Locations not listed below and not
        // starting with "com.lanravo." are ignored.
        Fragment frag = null;
        // Matching is exact and case-sensitive, and a null location makes the String switch throw
        // NullPointerException.
        switch (location) {
            // Stream only clears the pushed fragments, which reveals the React home view beneath.
            case "Stream":
                clearFragments();
                break;
            case "Store":{
                clearFragments();
                ReactHomeFragment.gotoStore(LanravoConstants.STORE_HOME_PAGE);
                break;
            }
            case "Play": {
                clearFragments();
                ReactHomeFragment.goToMatchSelect();
                break;
            }
            case "Leagues": {
                clearFragments();
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.LEAGUES);
                break;
            }
            case "FTinvite": {
                clearFragments();
                mReactController.emit(PRESENT_DEEPLINK_FRIEND_TOURNAMENT, extras);
                break;
            }
            // Emits the match-results event with the invited user's id under "userId"; extras must
            // be non-null here because its values are read directly.
            case "FTjoin":
                clearFragments();
                String userId = mLanravoUserPreferences.getUser().getId();
                WritableMap results = new WritableNativeMap();
                results.putString("matchId", extras.getString("matchId"));
                results.putString("userId", extras.getString("invitedUserId"));
                results.putString("matchCode", extras.getString("matchCode"));
                mReactController.emit("DisplayMatchResultsFromDeepLink", results);
                break;
            // Unlike the cases above, Ticketz leaves pushed fragments in place and opens only when
            // the React module instance exists.
            case "Ticketz": {
                if (LanravoModule.getInstance() != null) {
                    LanravoModule.pushTicketzOTA();
                }
                break;
            }
            // Posted to the UI thread because opening the drawer changes views; the drawer opens
            // from the end edge.
            case "SideMenu": {
                runOnUiThread(() -> {
                    LanravoApplicationDelegate.getDeviceUtils().isPortraitOrientation();
                    DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                    drawerLayout.openDrawer(Gravity.END);
                });
                break;
            }
            case "SignIn":{
                runOnUiThread(() -> {
                    SignInFragment.show(getSupportFragmentManager());
                });
                break;
            }
            // ContactUs, EmailVerification, Friends, Trophies, EditProfile and PurchaseTaunt push
            // a fragment on top of what is shown instead of clearing first.
            case "ContactUs": {
                frag = ContactUsFragment
                        .newSupportTicketInstance(getSupportTicketMappingFromReadableMap(extras));
                navigateTo(frag);
                break;
            }
            case "EmailVerification": {
                frag = new VerifyEmailDialog();
                navigateTo(frag);
                break;
            }
            case "Friends": {
                frag = new FriendsFragment();
                navigateTo(frag);
                break;
            }
            // Without extras the user's own trophy home opens; with extras, "user_id" may be a
            // string or a number (42 becomes "42"), and any other type ends the case without
            // navigating.
            case "Trophies":
                if (extras == null) {
                    frag = new TrophyHomeFragment();
                    navigateTo(frag);
                } else {
                    frag = new GeneralTrophiesFragment();
                    ReadableType type = extras.getType("user_id");
                    Bundle args = new Bundle();

                    if (type == ReadableType.String) {
                        args.putString(USER_ID, String.valueOf(extras.getString("user_id")));
                    } else if (type == ReadableType.Number){
                        args.putString(USER_ID, String.valueOf(extras.getInt("user_id")));
                    } else {
                        break;
                    }

                    frag.setArguments(args);
                    navigateTo(frag);
                }
                break;
            case "EditProfile":
                frag = PickAvatarFragment.newInstance(R.layout.fragment_edit_profile, R.drawable.bg_unlocked, true);
                navigateTo(frag);
                break;
            case "PurchaseTaunt": {
                frag = ShoutoutsFragment.newInstance();
                navigateTo(frag);
                break;
            }
            default:
                // Any fully qualified class name starting with com.lanravo. is loaded by
                // reflection; it must be a Fragment with a public no-argument constructor, and any
                // failure, such as an unknown class or a failed cast, is only logged.
                if (location.startsWith("com.lanravo.")) {
                    try {
                        frag = (Fragment) Class.forName(location).getConstructor().newInstance();
                        // The query object becomes the fragment's arguments only when it is
                        // present.
                        if (queryObject != null) {
                            setArguments(frag, queryObject);
                        }
                        navigateTo(frag);
                    } catch (Exception e) {
                        ContraUtils.log(getClass().getSimpleName(), "d", "exception thrown instatiating fragment");
                    }
                }

                break;
        }
    }

    /**
     * Helper function to get a map of support ticket metadata from a ReadableMap.
     */
    private HashMap<String, String> getSupportTicketMappingFromReadableMap(ReadableMap extras) {
        // Returns null for missing extras; otherwise copies only those of the five known keys that
        // are present, reading "initialFunction" as an int and storing it as text, so 3 becomes
        // "3".
        if (extras == null) {
            return null;
        }

        HashMap<String, String> metaDataMap = new HashMap<>();

        if (extras.hasKey("initialFunction")) {
            metaDataMap.put("initialFunction", String.valueOf(extras.getInt("initialFunction")));
        }
        if (extras.hasKey("initialText")) {
            metaDataMap.put("initialText", extras.getString("initialText"));
        }
        if (extras.hasKey("reportedPlayerId")) {
            metaDataMap.put("reportedPlayerId", extras.getString("reportedPlayerId"));
        }
        if (extras.hasKey("matchId")) {
            metaDataMap.put("matchId", extras.getString("matchId"));
        }
        if (extras.hasKey("reportedMessageId")) {
            metaDataMap.put("reportedMessageId", extras.getString("reportedMessageId"));
        }

        return metaDataMap;
    }

    void setArguments(Fragment frag, ReadableMap queryObject){
        // Replaces any existing arguments with a fresh Bundle, then copies booleans, numbers and
        // strings by key; numbers are narrowed to float, so 3 becomes 3.0f, and arrays, maps and
        // null values are skipped because no branch stores them.
        frag.setArguments(new Bundle());
        ReadableMapKeySetIterator it = queryObject.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            ReadableType keyType = queryObject.getType(key);
            switch (keyType) {
                case Array:
                    break;
                case Boolean:
                    frag.getArguments().putBoolean(key, queryObject.getBoolean(key));
                    break;
                case Map:
                    break;
                case Number:
                    frag.getArguments().putFloat(key, (float) queryObject.getDouble(key));
                    break;
                case String:
                    frag.getArguments().putString(key, queryObject.getString(key));
                    break;
            }
        }
    }

    /**
     * Navigate back to the home screen,
     */
    public void gotoHome() {
        // Going home here only removes pushed fragments; the React view underneath is left as it
        // is.
        clearFragments();
    }

    /**
     * Returns true only if a remove transaction was committed for a non-null fragment; a commit
     * failure, such as one after the state has been saved, is logged and gives false.
     */
    private boolean hideFragment(Fragment frag) {
        boolean success = false;
        try {

            FragmentTransaction detachTransaction =
                    getSupportFragmentManager().beginTransaction();

            if (frag != null) {
                detachTransaction.remove(frag);
                detachTransaction.commit();
                success = true;
            }
        } catch (Exception e) {
            ContraUtils.log(getClass().getSimpleName(), "w", "Clear fragment failed: " + e.getMessage());
        }
        return success;
    }

    public void clearFragments() {
        // Iterates over a copy because each posted runnable removes from mPushedFragments; a
        // fragment whose removal failed stays in the set for the next call.
        for (final Fragment frag : new HashSet<>(mPushedFragments)) {
            runOnUiThread(() -> {
                if (hideFragment(frag) && mPushedFragments.contains(frag)) {
                    mPushedFragments.remove(frag);
                }
            });
        }
    }

    public void addPushedFragment(Fragment fragment) {
        mPushedFragments.add(fragment);
    }

    public void navigateTo(Fragment frag) {
        // Unlike addPushedFragment, this also commits a replace of the content container and adds
        // it to the back stack without a name, so Back pops it; the animations are given in the
        // order enter, exit, pop enter, pop exit.
        mPushedFragments.add(frag);
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_qtr_left,
                        R.anim.slide_in_qtr_left, R.anim.slide_out_right)
                .replace(R.id.contents_container, frag)
                .commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ContraUtils.log(getClass().getSimpleName(), "d", "OnStart");
        // The same Unity guard as onCreate; when it trips, isActive and the badge stay untouched.
        if(isUnityDestroyed()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onStart skip for Unity");
            return;
        }
        isActive = true;

        if(!isRegistered) {
            isRegistered = true;
        }

        // The badge is recomputed both here and in onPause, so the launcher badge reflects counts
        // whenever the screen comes and goes.
        updateAppBadgeCount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ContraUtils.log(getClass().getSimpleName(), "d", "OnStop");
        if(isUnityDestroyed()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onStop skip for dead Unity");
            return;
        }
        isActive = false;
        // Each stop passes false to the controller's OTA package update.
        mController.updateOTAPackage(false);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        ContraUtils.log(getClass().getSimpleName(), "d", "onSaveInstanceState");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered before the Unity check, so the listener registered in onCreate is removed
        // in every case.
        LanravoUserPreferences.instance(this).unregisterOnSharedPreferenceChangeListener(this);
        ContraUtils.log(getClass().getSimpleName(), "d", "onDestroy");
        if (isUnityDestroyed()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onDestroy skip for dead Unity");
            return;
        }
        mLanravoApi = null;
        synchronized (this) {
            mController.clearPushNotifications();
        }
        // A newer HomeActivity may already have replaced the static reference in its own onCreate,
        // so only a reference to this instance is cleared.
        if (this == sHomeActivity) {
            sHomeActivity = null;
        }
    }

    /**
     * Returns true only in Unity mode when the Unity activity is null, finishing or destroyed;
     * outside Unity mode it always returns false, and the lifecycle callbacks use it to skip their
     * work.
     */
    private boolean isUnityDestroyed() {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(this);
        if (lanravoPreferences.isUnity()) {
            Activity act = UnityUtils.getUnityActivity();
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Unity Activity %s", act));
            if (act != null && !act.isFinishing() && !act.isDestroyed()) {
                ContraUtils.log(getClass().getSimpleName(),"d", "Unity Activity was fetched, continue");
                return false;
            } else {
                if (act != null) {
                    ContraUtils.log(getClass().getSimpleName(), "d", String.format("Activity %s", act.toString()));
                    ContraUtils.log(getClass().getSimpleName(), "d", String.format("act.isFinishing() %b", act.isFinishing()));
                    ContraUtils.log(getClass().getSimpleName(), "d", String.format("act.isDestroyed() %b", act.isDestroyed()));
                } else {
                    ContraUtils.log(getClass().getSimpleName(), "d", "Activity was null, reboot Unity");
                }
                ContraUtils.log(getClass().getSimpleName(), "d", "Unity activity broken, return true");
                return true;
            }

        }
        ContraUtils.log(getClass().getSimpleName(), "d","Not A Unity Game");
        return false;
    }

    /**
     * After 300 ms, starts the Unity activity, finishes this one and replaces the exit transition
     * with a fade.
     */
    private void exitLanravoAndRebootUnity() {
        ContraUtils.log(getClass().getSimpleName(), "d", "Exit lanravo, start Unity");
        new Handler().postDelayed(() -> {
            ContraUtils.log(getClass().getSimpleName(), "d", "Exit lanravo runnable, start Unity");
            GameUtils.startUnityActivity(this);
            finish();
            overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
        }, 300);

    }

    /**
     * Both requests run in parallel and write their results into the global preferences; failures
     * are only logged.
     */
    private void updateGameSettings() {
        final LanravoPreferences prefGlobal = LanravoPreferences.instance(this);
        mLanravoApi.getSettings(new retrofit.Callback<SettingCell[]>() {
            @Override
            public void success(SettingCell[] settingCells, Response response) {
                prefGlobal.updateSettings(settingCells);
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(getClass().getSimpleName(), "e", "Error getting Game Settings");
            }
        });

        mLanravoApi.getMoPubUnits(new LanravoCallback<MoPubAdUnits[]>(this) {
            @Override
            public void success(MoPubAdUnits[] moPubAdUnits) {
                prefGlobal.updateMopubAdUnits(moPubAdUnits);
            }

            @Override
            public void failure(SkillzError error) {
                ContraUtils.log(getClass().getSimpleName(), "e", "Error getting MoPub Settings");
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (null != intent) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("onNewIntent %s", intent.toString()));
        }
        // Because setIntent is not called, getIntent still returns the original launch intent, so
        // a new intent's push message or local-notification flag is handled here rather than in
        // onResume.
        handleLaunchIntent(intent);
    }

    /**
     * Called when the application is resumed; which could mean re-entering the game or
     * returning to the home screen from another activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AppUtils.warnIfSandbox(this);
        ContraUtils.log(getClass().getSimpleName(), "d", "onResume");
        // Inside Unity with a dead Unity activity, this activity restarts Unity and finishes
        // instead of resuming.
        if(isUnityDestroyed()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onResume skip for Unity");
            exitLanravoAndRebootUnity();
            return;
        }

        // Resuming the React host with this activity as the back-button handler sends back presses
        // that JavaScript does not consume to invokeDefaultOnBackPressed.
        if (sReactInstanceManager != null) {
            sReactInstanceManager.onHostResume(this, this);
        }

        mCognitoLifecycleOwner.onResumeSession();
        mController.updatePayPalContext();
        updateGameSettings();
        ContraUtils.log(getClass().getSimpleName(), "d","RESUME HOME SCREEN");
        hasMatchResult = false;

        // When Play services can't be used, the system error dialog is shown and the rest of
        // onResume carries on.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            ContraUtils.log(getClass().getSimpleName(), "d",
                    getResources().getString(R.string.skz_sign_in_google_services_available));
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, this, GMS_REQUEST).show();
        }

        // These subscriptions pair with the unregister calls in onPause, so bus events and push
        // messages arrive only while the activity is resumed.
        SingletonBus.INSTANCE.register(this);
        SingletonBus.INSTANCE.setPaused(false);
        PushRoutingService.PUSH_MESSAGE_BUS.register(this);

        mController.handleStoredNotifications();

        // The launch intent is checked on every resume; the push-message extra is removed when
        // handled, so it acts once, while the local-notification flag stays and switches to the
        // PLAY tab on each resume.
        handleLaunchIntent(getIntent());
        isActivityFirstCreated = false;

        // "isLaunchStore", or a "tag_balance" of "cash" or "z" in any letter case, opens the store
        // tab; "ticketz" instead pushes the Ticketz screen if the React module exists.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("isLaunchStore", false)) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);

            } else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("cash")) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            } else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("z")) {
                ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
            } else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("ticketz")) {
                if(LanravoModule.getInstance() != null) {
                    LanravoModule.getInstance().pushTicketzOTA();
                }
            }
        }
        handleSaveAccountFlow();

        // Same pending deep-link choice as in onCreate, but passing true.
        if (mDeepLinkUtil.hasPendingDeepLinkHost()) {
            mDeepLinkUtil.processPendingDeepLinkHost(true);
        } else {
            mDeepLinkUtil.processPendingDeepLinkIntent(true);
        }
    }
    /**
     * Presents the Save Account flow.
     */
    public void handleSaveAccountFlow() {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(this);
        // Shows the flow only when the account must be saved and the save-account screen isn't
        // already showing; the options set a minimum age of 18 and hide the regular navigation.
        if (lanravoPreferences.shouldForceSaveAccount() && !lanravoPreferences.onSaveAccountScreen()) {
            WritableMap dateOfBirthOptions = Arguments.createMap();

            // minimum age is set to 18.
            dateOfBirthOptions.putInt("minimumAge", 18);
            dateOfBirthOptions.putString("titleText", "Enter Your Date of Birth");

            WritableMap navigationOptions = Arguments.createMap();
            navigationOptions.putBoolean("shouldShowNavigation", false);
            navigationOptions.putBoolean("shouldShowOTANavBar", true);
            navigationOptions.putBoolean("shouldCheckEmail", true);
            navigationOptions.putBoolean("userDeposit", false);
            navigationOptions.putBoolean("inPurchaseVCFlow", false);

            WritableMap verifyOptions = Arguments.createMap();
            verifyOptions.putBoolean("shouldCheckEmailVerify", false);
            verifyOptions.putBoolean("shouldShowOTANavBar", false);

            LanravoModule.displaySaveAccountFlow(dateOfBirthOptions, navigationOptions,
                    verifyOptions, null);
        }
    }

    public void checkForWelcomeBack() {
        // Runs only once, only if welcome-back was requested by a launch, and only when React
        // Native has a current context with an active catalyst instance.
        if (!sHasCheckedWelcomeBack && sShouldCheckWelcomeBack &&
                sReactInstanceManager != null &&
                sReactInstanceManager.getCurrentReactContext() != null &&
                sReactInstanceManager.getCurrentReactContext().hasActiveCatalystInstance()) {
            // If we're trying to show our Plow reward, then don't show the Welcome Back
            // modal at the same time
            final String plowKey = "plow_type";
            // Nothing is emitted while the launch intent carries "plow_type"; the check is still
            // marked done below, so the modal is not tried again later.
            if(!getIntent().hasExtra(plowKey)) {
                WritableMap params = new WritableNativeMap();
                LanravoPreferences lanravoPreferences = LanravoPreferences.instance(this);
                params.putString("userId", lanravoPreferences.getCurrentUserId());
                emitRCTDeviceEvent("DisplayWelcomeBack", params);
            }
        }
        // Set whatever the outcome, so a call made before the React context is ready or before the
        // request flag is raised also ends all further checks.
        sHasCheckedWelcomeBack = true;
    }

    private void handleLaunchIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        // A push message takes priority; its extra is removed before handling, so later calls with
        // the same intent, such as from onResume, don't process it twice.
        if (intent.hasExtra("pushMessage")) {
            PushMessage pushMessage = intent.getParcelableExtra("pushMessage");
            intent.removeExtra("pushMessage");
            mController.handlePushMessageDeepLink(pushMessage);
        } else if (intent.hasExtra("SYNC_LOCAL_NOTIFICATION") &&
                intent.getBooleanExtra("SYNC_LOCAL_NOTIFICATION", false)) {

            // Comes from the launch intent that sendLocalNotification builds; switches the React
            // view to the PLAY tab.
            emitRCTDeviceEvent("switchToTab", "PLAY");
        }
    }

    public void onHomeScreenMountChanged(boolean isMounted) {
        // Stores the mount state, then asks the controller to handle any pending push deep link
        // before resetting the initial UI visibility on the UI thread.
        mIsHomeScreenMounted = isMounted;
        mController.handlePendingPushMessageDeepLink();
        if(mController != null) {
            runOnUiThread(() -> mController.setInitialUiVisibility(android.os.Build.MODEL));
        }
    }

    public void onChatClientConnectionChanged(boolean isConnected) {
        // Passes on the connection state first, then retries any pending push deep link.
        mController.onChatClientConnectionChanged(isConnected);
        mController.handlePendingPushMessageDeepLink();
    }

    @Subscribe
    public void onPushAvailable(PushMessage message) {
        ContraUtils.log("HOME_ACTIVITY","d", String.format("onPushAvailable: %s", message));
        mController.onPushAvailable(message);
    }

    public void showInAppNotification(InAppNotification inAppNotification) {
        ContraUtils.log("HOME_ACTIVITY","d", String.format("InAppNotification: %s", inAppNotification));
        InAppNotification.show(inAppNotification, getSupportFragmentManager(), R.id.frame_parent_layout);
    }

    public void notificationDismissedEarly() {
        mController.handlePushNotifications();
    }

    /**
     * Navigate the user to the appropriate section associated with the received push notification message
     */
    public void navigatePushMessage(PushMessage msg) {
        // Returns to the "home" back-stack entry and un-suspends the home screen state first; a
        // null message, a null navigation value or an empty deep-link URL falls back to the HOME
        // tab and dismisses the progress dialog.
        popBackStackHome();
        LanravoModule.suspendHomeScreenState(false);

        if (msg == null || msg.navigation == null || msg.deepLinkUrl.equals("")) {
            navigateHomeToTab(ReactHomeFragment.Tab.HOME);
            ProgressModalDialog.dismiss(getSupportFragmentManager());
            return;
        }

        // Navigation values not listed here leave the user on the home screen after the pop above.
        switch (msg.navigation) {
            case "chat":
                WritableNativeMap results = new WritableNativeMap();
                results.putString("chatRoomName", mController.getChatRoom(msg));
                results.putBoolean("isNotification", true);
                emitRCTDeviceEvent("ShowChatMenu", results);
                break;
            case "invite":
                navigateTo(new FriendsFragment());
                break;
            case "promo":
                // The promo code is the deep link's "code" query parameter, so a URL ending in
                // "?code=SPRING" emits "SPRING"; if the parameter is missing, null is emitted.
                emitRCTDeviceEvent("redeemPromoCode", Uri.parse(msg.deepLinkUrl).getQueryParameter("code"));
                break;
            case "tournament":
                navigateHomeToTab(ReactHomeFragment.Tab.PLAY);
                break;
            case "leaderboard":
                navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
                break;
            case "store":
                navigateHomeToTab(ReactHomeFragment.Tab.STORE);
                break;
            case "trophies":
                navigateTo(new TrophyHomeFragment());
                break;
        }
    }

    private void popBackStackHome() {
        try {
            // Flag 0 pops the entries above the one named "home" but keeps that entry; if there is
            // no such entry, nothing is popped. An IllegalStateException thrown after the state is
            // saved is logged.
            getSupportFragmentManager().popBackStackImmediate("home", 0);
        } catch (IllegalStateException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", "Error on checking state");
        }
    }

    public static void emitRCTDeviceEvent(String eventName) {
        emitWithRCTDeviceEventEmitter(eventName, null);
    }

    public static void emitRCTDeviceEvent(String eventName, boolean value) {
        emitWithRCTDeviceEventEmitter(eventName, value);
    }

    public static void emitRCTDeviceEvent(String eventName, String value) {
        emitWithRCTDeviceEventEmitter(eventName, value);
    }

    public static void emitRCTDeviceEvent(String eventName, WritableMap params) {
        emitWithRCTDeviceEventEmitter(eventName, params);
    }

    /**
     * Drops the event silently when there is no manager or no current React context; params may be
     * null, a boolean, a string or a map, matching the public overloads.
     */
    private static void emitWithRCTDeviceEventEmitter(String eventName, @Nullable Object params) {
        if (sReactInstanceManager == null) {
            return;
        }
        ReactContext currentContext = sReactInstanceManager.getCurrentReactContext();
        if (currentContext != null) {
            currentContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * Returns the current instance of the HomeActivity, or null if no instance is currently _alive_.
     *
     * @return {@link HomeActivity}
     */
    public static HomeActivity getHomeActivity() {
        // Null before the first onCreate and after the current instance is destroyed.
        return sHomeActivity;
    }

    /**
     * Lets tests replace the static instance that getHomeActivity returns.
     */
    @VisibleForTesting
    public static void setMockHomeActivityForTesting(HomeActivity mockActivity) {
        sHomeActivity = mockActivity;
    }

    /**
     * When the user pauses the game
     */
    @Override
    protected void onPause() {
        super.onPause();
        ContraUtils.log(getClass().getSimpleName(), "d", "onPause");
        if (isUnityDestroyed()) {
            ContraUtils.log(getClass().getSimpleName(), "d", "onPause skip for dead Unity");
            return;
        }

        // The React host stays resumed while sync matchmaking is in progress; an AssertionError
        // from onHostPause is printed and ignored.
        if (sReactInstanceManager != null && !mLanravoUserPreferences.isCurrentlySyncMatchmaking()) {
            try {
                sReactInstanceManager.onHostPause(this);
            } catch (AssertionError e) {
                e.printStackTrace();
            }
        }

        // Undoes the subscriptions made in onResume, after which bus events and push messages are
        // no longer delivered here.
        mCognitoLifecycleOwner.onPauseSession();
        SingletonBus.INSTANCE.unregister(this);
        SingletonBus.INSTANCE.setPaused(true);
        PushRoutingService.PUSH_MESSAGE_BUS.unregister(this);
        updateAppBadgeCount();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only with React Native developer support on does the menu key open the dev options
        // dialog, and the key event is consumed then.
        if (sReactInstanceManager != null && sReactInstanceManager.getDevSupportManager().getDevSupportEnabled()) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                sReactInstanceManager.showDevOptionsDialog();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * @param itemId The ID (such as <code>R.id.some_menu_item</code>) that the user chose
     * @param args The arguments passed to a fragment being navigated to.
     */
    public void onNavItemSelected(int itemId, HashMap<String, Integer> args) {
        // The drawer closes first, whatever the item. Fragments are tagged with the item id as a
        // string, so a visible fragment for the item returns early, and an existing hidden one is
        // reused instead of creating another.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(Gravity.END);

        Fragment frag = getSupportFragmentManager()
                .findFragmentByTag(Integer.toString(itemId));

        // Avoid creating a new one of the same fragment unnecessarily
        if (frag != null) {
            if (frag.isVisible()) {
                return;
            }
        } else {
            // Exit disconnects chat, cancels sync matchmaking for the logout and leaves after 300
            // ms without pushing anything.
            if (itemId == R.id.menu_exit) {
                LanravoModule.disconnectChat();
                LanravoModule.sendUserLogOutCancelSyncMatchmaking();
                GameUtils.exitLanravoWithDelay(HomeActivity.this, 300);
                return;
            } else if (itemId == R.id.menu_account) {
                ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: %s",  "MENU_ACCOUNT"));
                LanravoApplicationDelegate.getCognitoTrackManager()
                        .trackEvent("MENU_ACCOUNT");
                frag = new MyAccountFragment();
            } else if (itemId == R.id.menu_replay_beta) {
                frag = new ReplayBetaFragment();
            } else if (itemId == R.id.menu_help) {
                ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: %s",  "MENU_HELP_CENTER"));
                LanravoApplicationDelegate.getCognitoTrackManager()
                        .trackEvent("MENU_HELP_CENTER");
                frag = new HelpFragment();
            } else if (itemId == R.id.menu_achievements) {
                ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: %s",  "MENU_ACHIEVEMENTS"));
                LanravoApplicationDelegate.getCognitoTrackManager()
                        .trackEvent("MENU_ACHIEVEMENTS");
                frag = AchievementsFragment.newInstance(args);
            } else if (itemId == R.id.menu_friends) {
                // The friends item opens nothing when the account uses virtual currency only.
                if (!mLanravoPreferences.isVirtualCurrencyOnly()) {
                    ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: %s",  "MENU_FREE_BONUS_CASH"));
                    LanravoApplicationDelegate.getCognitoTrackManager()
                            .trackEvent("MENU_FREE_BONUS_CASH");
                    frag = new FriendsFragment();
                }
            }
            // Only fragments created in this branch are added to mPushedFragments; a reused one is
            // already tracked.
            mPushedFragments.add(frag);
        }

        if (frag != null) {
            // Reset the stack.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Pop back to the base of the stack
                FragmentManager.BackStackEntry entry =
                        getSupportFragmentManager().getBackStackEntryAt(0);
                // Popping inclusively to the id of entry 0 empties the whole back stack, so every
                // menu item starts from the home view; for example, three pushed screens become
                // none before the new one is added.
                getSupportFragmentManager().popBackStackImmediate(entry.getId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // update the main content by replacing fragment
            FragmentTransaction itemChooserTransaction = getSupportFragmentManager().beginTransaction();
            itemChooserTransaction
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_qtr_left,
                            R.anim.slide_in_qtr_left,R.anim.slide_out_right)
                    .replace(R.id.contents_container, frag, Integer.toString(itemId));
            // The back-stack entry is named after the item id, the same string used as the
            // fragment tag that findFragmentByTag looks up above.
            itemChooserTransaction.addToBackStack(Integer.toString(itemId));
            itemChooserTransaction.commit();
        }
    }

    private void navigateToHomeThenFragment(Fragment frag) {
        // Returns to the home tab, then pushes frag only if it is non-null.
        navigateHome();
        if(frag != null) {
            navigateTo(frag);
        }
    }

    public void navigateHomeToTab(ReactHomeFragment.Tab tab) {
        // Pops to the "home" entry, asks JavaScript to pop its main navigator to the root, then
        // switches the React tab with false as the second argument.
        popBackStackHome();
        emitRCTDeviceEvent("PopMainNavigatorToRoot");
        ReactHomeFragment.switchToTab(tab, false);

    }

    public void navigateHome() {
        navigateHomeToTab(ReactHomeFragment.Tab.HOME);
    }

    public void showMainTutorial() {
        // The tab tutorial is started before the pushed fragments are cleared from view.
        LanravoModule.startTabTutorial();
        clearFragments();
    }

    public void gotoReplay(final Match match, final ReadableMap firstPlayerObj, final ReadableMap secondPlayerObj) {
        navigateHome();

        // The progress dialog covers a 300 ms delay after going home; it is then dismissed and the
        // replay is pushed with both players if both player maps are present, and from the match
        // alone otherwise.
        ProgressModalDialog.show(getSupportFragmentManager());

        new Handler().postDelayed(() -> runOnUiThread(() -> {
            ProgressModalDialog.dismiss(getSupportFragmentManager());
            if(firstPlayerObj != null && secondPlayerObj != null) {
                ArrayList<Player> players = new ArrayList<>();

                players.add(Player.createFromReadableMap(firstPlayerObj));
                players.add(Player.createFromReadableMap(secondPlayerObj));
                navigateTo(WatchReplayFragment.newInstance(players, match));
            } else {
                navigateTo(WatchReplayFragment.newInstance(match));
            }
        }), 300);
    }

    public void presentShareView(final String subject, final String content, final String token, final String fileURI, boolean screenshot) {
        // A screenshot takes priority over fileURI; with no screenshot and a null or empty
        // fileURI, only text is shared.
        File file = null;
        if (screenshot) {
            file = takeScreenshot();
        } else {
            if (null != fileURI && !fileURI.equals("")) {
                file = getImageFile(fileURI);
            }
        }
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("*/*");

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, content);

            if (file != null) {
                // FileProvider turns the file into a content URI; the authority is the package
                // name plus ".com.lanravo.fileprovider" (package "a.b" gives
                // "a.b.com.lanravo.fileprovider"), and if no declared provider matches,
                // getUriForFile throws into the catch below.
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(this,
                                getPackageName() + ".com.lanravo.fileprovider",
                                file));
            }

            // Grants the app picked in the chooser read access to the attached content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share image using"));
            file.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /************************************
     * INTERFACES AND LISTENER CLASSES
     *************************************/
    /**
     * Listens to back stack changes of the given FragmentManager and toggles the back button,
     * logo and title views. Clicking the back view triggers the activity's back handling.
     */
    private class StackListener implements  View.OnClickListener
            , FragmentManager.OnBackStackChangedListener {

        /**
         * Manager being watched, plus the three header views it toggles.
         */
        FragmentManager mManager;
        View mBack, mLogo, mTitle;

        /**
         * Registers itself as the back view's click handler and applies the current stack state at
         * once, so the views are correct before the first change.
         */
        public StackListener(FragmentManager m, View back, View logo, View title) {
            mManager = m;
            mBack = back;
            mLogo = logo;
            mTitle = title;
            mBack.setOnClickListener(this);
            onBackStackChanged();
        }

        @Override
        public void onClick(View view) {
            onBackPressed();
        }

        @Override
        public void onBackStackChanged() {
            // One entry or fewer shows the logo, and more shows the title; the back view is hidden
            // in both cases.
            if (mManager.getBackStackEntryCount() <= 1) {
                mBack.setVisibility(View.GONE);
                mLogo.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.GONE);
            } else {
                mBack.setVisibility(View.GONE);
                mLogo.setVisibility(View.GONE);
                mTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Listens and opens the MenuDrawerFragment.
     *
     */
    private static class MenuListener implements View.OnClickListener {

        /**
         * Opens from the end edge, the same edge the other drawer calls in this class use.
         */
        public static final int GRAV = Gravity.END;
        DrawerLayout mDrawer;

        public MenuListener(DrawerLayout drawerLayout) {
            mDrawer = drawerLayout;
        }

        @Override
        public void onClick(View view) {
            if (mDrawer != null) {
                mDrawer.openDrawer(GRAV);
            }
        }
    }

    /**
     * Not calling super means the framework's view-state restore from savedInstanceState doesn't
     * run.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Both setTitle overrides skip super and ignore the request, so the window title never changes
     * through them.
     */
    @Override
    public void setTitle(int i) {

    }

    @Override
    public void setTitle(CharSequence title) {
        // Disabled
    }

// ************************************
// END Activity Lifecycle
// ************************************

    /**
     * Invoked when the user taps the back button on the android device. Visible
     * {@link BackStackMonitor} fragments get to handle it first, then the fragment back stack
     * is popped, and otherwise React Native handles it.
     */
    @Override
    public void onBackPressed() {

        // Visible BackStackMonitor fragments come first, and any of them can consume the press.
        if(checkBackMonitors()) {
            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // When the last pushed entry is about to be popped, the home screen is told it is
            // appearing, before the asynchronous pop finishes.
            if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
                homeActivityIsAppearing();
            }
            getSupportFragmentManager().popBackStack();
        } else {
            // With an empty fragment stack, React Native gets the press; if JavaScript doesn't
            // handle it, invokeDefaultOnBackPressed runs.
            if (sReactInstanceManager != null) {
                sReactInstanceManager.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Tells React Native that the home screen appeared and refreshes the menu drawer badge
     * count once the user profile has been fetched.
     */
    public void homeActivityIsAppearing() {
        // Needs a stored user, whose id is read at once; only the badge refresh waits for the
        // profile request, and failures are ignored.
        LanravoModule.sendHomeScreenDidAppear();
        User user = LanravoUserPreferences.instance(this).getUser();
        mUserApi.getUserProfile(user.getId(), new retrofit.Callback<UserProfile>() {
            @Override
            public void success(UserProfile userProfile, Response response) {
                mMenuDrawerFragment.updateBadgeCount();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private boolean checkBackMonitors() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        //move in reverse order
        for (int j = fragments.size() - 1; j >= 0; j--) {
            Fragment frag = fragments.get(j);
            if (frag != null && frag.isVisible() && (frag instanceof BackStackMonitor)) {
                if(((BackStackMonitor) frag).onBackPressed()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void showInterstitialForAdUnit(String adUnitId, final com.facebook.react.bridge.Callback callback) {
        // The progress dialog stays up until the delegate's loaded or failed callback dismisses
        // it; the React callback gets false on failure and true after dismissal.
        ProgressModalDialog.show(getSupportFragmentManager());
        MopubEventsDelegate events = new MopubEventsDelegate(this);
        events.callback = callback;
        AdProviderMoPub.displayAdForUnit(sHomeActivity, adUnitId, events);
    }

    @Override
    public void onReactContextInitialized(ReactContext context) {
        // The listener unregisters itself after the first context, so a later context reload does
        // not repeat the welcome-back check or the background setup.
        checkForWelcomeBack();
        sReactInstanceManager.removeReactInstanceEventListener(this);

        setupBackground();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two badge keys trigger a refresh, and both refresh the same drawer badge.
        if (key.equals("trophiesAwardedAmountSKZ")) {
            updateTrophyBadgeCount();
        }
        if(key.equals("unreadSupportMessagesCountSKZ")) {
            updateSupportMessageBadgeCount();
        }
    }

    @Override
    public void resetPasswordRequestSent() {
        // Confirms the reset request with an alert built from the string resource.
        GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent,false,true,false).show(getSupportFragmentManager());
    }

    /**
     * Returns the root view that was added last to the window manager, or this activity's
     * root view if it can't be looked up.
     */
    private View getTopMostRootView() {
        // Reads the window manager's root views by reflection on the hidden WindowManagerGlobal
        // class and takes the last name as the topmost window, such as an open dialog; any
        // reflection failure, or an empty list where index -1 throws, falls back to this
        // activity's decor root view.
        try {
            Class<?> windowManagerGlobal = Class.forName("android.view.WindowManagerGlobal");
            Object instance = windowManagerGlobal.getMethod("getInstance").invoke(null, (Object[]) null);
            Method getViewRootNames = windowManagerGlobal.getMethod("getViewRootNames");
            Method getRootView = windowManagerGlobal.getMethod("getRootView", String.class);
            String[] rootViewNames = (String[]) getViewRootNames.invoke(instance, (Object[]) null);
            View[] rootViews = new View[rootViewNames.length];
            for (int i = 0; i < rootViewNames.length; i++) {
                rootViews[i] = (View) getRootView.invoke(instance, rootViewNames[i]);
                ContraUtils.log("HomeActivity", "d", "Found root view: " + rootViewNames[i] + ": " + rootViews[i]);
            }
            return rootViews[rootViews.length - 1];
        } catch (Exception e) {
            e.printStackTrace();
            return getWindow().getDecorView().getRootView();
        }
    }

    private File takeScreenshot() {
        File file = null;
        try {
            View rootView = getTopMostRootView();
            rootView.setDrawingCacheEnabled(true);
            // The cached bitmap is copied before the cache is turned off, because turning it off
            // releases the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
            // If the temp file can't be created, file is null, writing then throws
            // NullPointerException, and the Throwable catch returns null; an IOException while
            // writing is caught inside compressBitmapToFile, so the file is still returned.
            file = getLanravoFileDirectory();
            compressBitmapToFile(file, bitmap);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return file;
    }

    private File getImageFile(String fileURI) {
        if (fileURI.substring(0, 4).equals("file")) {
            // strip the "file://" scheme
            fileURI = fileURI.substring(7);
        } else {
            System.err.println("file not found; did this url go through ImageHelperModule?");
        }
        return new File(fileURI);
    }

    /**
     * Creates a uniquely named Lanravo*.jpg temp file under the cache's lanravo_images directory,
     * creating the directory if needed. Returns null on failure.
     */
    private File getLanravoFileDirectory() {
        File file;
        try {
            File imageDirectory = new File(getApplicationContext().getCacheDir(), "lanravo_images");
            if (!imageDirectory.exists()) {
                imageDirectory.mkdirs();
            }
            // createTempFile puts a generated number between "Lanravo" and ".jpg", so repeated
            // screenshots don't overwrite each other.
            file = File.createTempFile("Lanravo", ".jpg", imageDirectory);
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    private void compressBitmapToFile(File file, Bitmap bitmap) {
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            // JPEG at quality 90 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    class MopubEventsDelegate implements MoPubInterstitial.InterstitialAdListener {

        /**
         * The activity that asked for the ad; cleared on failure and 500 ms after dismissal.
         */
        public HomeActivity delegate;
        /**
         * Optional React callback; each outcome path invokes it at most once, as React Native
         * callbacks allow only one call.
         */
        public com.facebook.react.bridge.Callback callback;

        public MopubEventsDelegate(HomeActivity pass) {
            this.delegate = pass;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
            // Marks ads ready, removes the progress dialog and shows the shared static
            // interstitial if it is ready; the React callback is not invoked here.
            AdProviderMoPub.readyToDisplayAds = true;

            ProgressModalDialog.dismiss(getSupportFragmentManager());

            if (moPubInterstitial.isReady()) {
                AdProviderMoPub.mInterstitial.show();
            }
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
            // On failure the progress dialog goes away, the callback gets false and the ad
            // provider is torn down.
            delegate = null;
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Mopub failed to load %s", moPubErrorCode.toString()));

            ProgressModalDialog.dismiss(getSupportFragmentManager());

            if (callback != null) {
                callback.invoke(false);
            }
            AdProviderMoPub.onDestroy();
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
            AdProviderMoPub.readyToDisplayAds = false;
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
            // Tears down the ad, then after 500 ms finishes delegate only if it is not the current
            // HomeActivity, such as a stale instance replaced in the meantime; the callback gets
            // true immediately, before that delayed check.
            AdProviderMoPub.onDestroy();

            new Handler().postDelayed(() -> {
                if (sHomeActivity != delegate && delegate != null) {
                    delegate.finish();
                }
                delegate = null;
            }, 500);

            if (callback != null) {
                callback.invoke(true);
            }
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
        }
    }

    public FragmentManager getHomeFragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * Callback that stores the replay settings returned by the server.
     */
    private retrofit.Callback<ReplaySettings> replaySettingsCallback() {
        // Preferences are fetched once when the callback is built; a success stores the whole
        // settings object and the beta-enabled flag separately.
        final LanravoPreferences prefGlobal = LanravoPreferences.instance(this);
        return new retrofit.Callback<ReplaySettings>() {
            @Override
            public void success(ReplaySettings replaySettings, Response response) {
                ContraUtils.log(getClass().getSimpleName(), "d","Got replay settings: " + replaySettings.toString());
                prefGlobal.updateReplaySettings(replaySettings);
                // Store the replay beta enabled flag locally
                prefGlobal.setReplayBetaEnabled(replaySettings.getBetaEnabled());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ContraUtils.log(getClass().getSimpleName(), "d","No response for replay settings");
            }
        };
    }

    public void checkScreenRecordPermission() {
        // Asks for screen-capture consent only on Lollipop and later, when the permission isn't
        // marked acquired and no replay result data is cached. The consent screen is launched on
        // the UI thread while the caller blocks until onActivityResult releases the semaphore, so
        // this must not run on the UI thread, where that result could never be delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                !mScreenRecordPermissionsAcquired && LanravoContext.getReplayResultData() == null) {
            mScreenRecordingSemaphore = new Semaphore(0);
            runOnUiThread(() -> {
                Intent projectionIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    projectionIntent = ((MediaProjectionManager) getSystemService(
                            MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
                }
                startActivityForResult(projectionIntent, SCREEN_RECORDING_PERMISSION_CODE);
            });
            // Wait for the user's answer, released in onActivityResult
            mScreenRecordingSemaphore.acquireUninterruptibly();
        }
    }

    public void setPermissionListener(PermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The registered listener sees the result before super does.
        if (listener != null) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Routes results by request code: 9 to handlePayPalActivityResult, 32459 to
        // onBillingPackageActivityResult, the screen-capture code to LanravoContext, 13002 to
        // React Native, and any other code to super.
        if (requestCode == 9) {
            mController.handlePayPalActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == 32459) {
            mController.onBillingPackageActivityResult(requestCode, resultCode, data);
        } else if (requestCode == SCREEN_RECORDING_PERMISSION_CODE) {
            if (resultCode == RESULT_OK) {
                // Cache data for use in screen recording and recording-sharing fragments
                LanravoContext.setReplayPermissions(resultCode, data);
            }
            // Released whether or not consent was given, so the thread waiting in
            // checkScreenRecordPermission always resumes; only RESULT_OK stores the grant.
            mScreenRecordingSemaphore.release();
        } else if (requestCode == 13002) {
            sReactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    public boolean isTutorialExists() {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(this);
        // True when the stored settings contain a "tutorial_image_url" key, whatever its value.
        return lanravoPreferences.getSettings().containsKey("tutorial_image_url");
    }


    /**
     * Refreshes the badge count shown in the menu drawer.
     */
    public void updateTrophyBadgeCount() {
        // Posted to the UI thread because it updates the drawer's views; the support-message
        // variant below refreshes the same badge.
        runOnUiThread(() -> {
            mMenuDrawerFragment.updateBadgeCount();
        });
    }

    public void updateSupportMessageBadgeCount() {
        runOnUiThread(() -> {
            mMenuDrawerFragment.updateBadgeCount();
        });
    }

    public void updateUnreadMessagesCountElements() {
        runOnUiThread(() -> {
            // Refreshes only the chat badge, on the UI thread.
            mMenuDrawerFragment.updateChatBadgeCount();
        });
    }

    /**
     * Updates the application's badge count from unread support messages, unclaimed trophies
     * and the LTO flag.
     */
    private void updateAppBadgeCount() {
        // Adds unread support messages (0 if no user is stored), unclaimed trophies and 1 when the
        // LTO should show; for example, 2 unread, 3 trophies and an LTO give a badge of 6.
        int unreadSupportMsgCount = mLanravoUserPreferences.getUser() != null ?
                mLanravoUserPreferences.getUser().getUnreadSupportMessageCount() : 0;
        int tourneyNotificationCount = mLanravoUserPreferences.getUnclaimedTrophies();
        int ltoCount = mLanravoUserPreferences.getShouldShowLTO() ? 1 : 0;
        ApplicationBadgeManager
                .setAppBadgeCount(getApplicationContext(), unreadSupportMsgCount + tourneyNotificationCount + ltoCount);
    }

    public void fetchDeviceContacts(com.facebook.react.bridge.Callback callback, ReactApplicationContext context) {
        // A call made while a fetch is pending is dropped completely, and its callback is never
        // invoked.
        if (mIsFetchingContacts) {
            return;
        }

        reactContext = context;
        mContactsCallback = callback;
        mIsFetchingContacts = true;

        PermissionUtils permissionUtils = LanravoApplicationDelegate.getPermissionUtils();

        // With permission already granted, contacts are read synchronously on the calling thread;
        // otherwise the observer records a denial, and handlePermissionResults delivers either the
        // contacts or an empty array.
        if (permissionUtils.hasPermission("android.permission.READ_CONTACTS")) {
            invokeContactsCallbackWithDeviceContacts();
        } else {
            permissionUtils.requestPermission("android.permission.READ_CONTACTS",
                    getResources().getString(R.string.needs_permission_title),
                    getResources().getString(R.string.contacts_permission_explanation),
                    getResources().getString(R.string.go_to_contacts_permission_settings),
                    new PermissionUtils.PermissionObserver() {
                        @Override
                        public void onPermissionResult(String permission, boolean result) {
                            if (!result) {
                                mLanravoPreferences.setHasDeniedPermission("android.permission.READ_CONTACTS");
                            }
                            handlePermissionResults(permission, result);
                        }
                    });
        }
    }

    private void invokeContactsCallbackWithDeviceContacts() {
        // Joins three queries in memory: phone numbers and emails are grouped by raw contact id,
        // raw contacts map each raw id to its aggregated contact id, and the lists are merged per
        // contact; for example, raw contacts 11 and 12 of contact 7, with one phone each, give
        // contact 7 two phones.
        ContentResolver cr = reactContext.getContentResolver();
        Map<Long, List<String>> rawContactIdPhoneMap = new HashMap<>();
        Map<Long, List<String>> rawContactIdEmailMap = new HashMap<>();

        Map<Long, List<String>> contactIdPhoneMap = new HashMap<>();
        Map<Long, List<String>> contactIdEmailMap = new HashMap<>();

        String[] phoneNumberColumns = new String[] {ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
        String[] emailColumns = new String[] {ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA};
        String[] rawContactColumns = new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID};

        Cursor phoneNumberCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneNumberColumns, null, null, null);
        Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailColumns, null, null, null);
        Cursor rawContactCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, rawContactColumns, null, null, null);

        if (phoneNumberCursor != null) {
            while (phoneNumberCursor.moveToNext())
            {
                // Column indexes follow the projection arrays above: 0 is the raw contact id and 1
                // is the number or address.
                long rawContactId = phoneNumberCursor.getLong(0);
                String phoneNumber = phoneNumberCursor.getString(1);

                // Rows without a value are skipped, so the lists hold only real numbers and
                // addresses.
                if (phoneNumber == null) {
                    continue;
                }

                List<String> phoneNumberList = rawContactIdPhoneMap.get(rawContactId);

                if (phoneNumberList == null) {
                    phoneNumberList = new ArrayList<>();
                }

                phoneNumberList.add(phoneNumber);
                rawContactIdPhoneMap.put(rawContactId, phoneNumberList);
            }
            phoneNumberCursor.close();
        }

        if (emailCursor != null) {
            while (emailCursor.moveToNext())
            {
                long rawContactId = emailCursor.getLong(0);
                String email = emailCursor.getString(1);

                if (email == null) {
                    continue;
                }

                List<String> emailList = rawContactIdEmailMap.get(rawContactId);

                if (emailList == null) {
                    emailList = new ArrayList<>();
                }

                emailList.add(email);
                rawContactIdEmailMap.put(rawContactId, emailList);
            }
            emailCursor.close();
        }

        if (rawContactCursor != null) {
            while (rawContactCursor.moveToNext()) {
                long rawContactId = rawContactCursor.getLong(0);
                long contactId = rawContactCursor.getLong(1);

                List<String> phoneNumberList = rawContactIdPhoneMap.get(rawContactId);
                List<String> emailList = rawContactIdEmailMap.get(rawContactId);

                List<String> processedPhoneNumberList = contactIdPhoneMap.get(contactId);
                List<String> processedEmailList = contactIdEmailMap.get(contactId);

                // The first raw contact's list is stored as it is and later ones are appended to
                // it, so a contact's values keep the raw-contact order.
                if (phoneNumberList != null) {
                    if (processedPhoneNumberList == null) {
                        contactIdPhoneMap.put(contactId, phoneNumberList);
                    } else {
                        processedPhoneNumberList.addAll(phoneNumberList);
                        contactIdPhoneMap.put(contactId, processedPhoneNumberList);
                    }
                }

                if (emailList != null) {
                    if (processedEmailList == null) {
                        contactIdEmailMap.put(contactId, emailList);
                    } else {
                        processedEmailList.addAll(emailList);
                        contactIdEmailMap.put(contactId, processedEmailList);
                    }
                }
            }
            rawContactCursor.close();
        }

        String[] contactColumns = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};

        Cursor contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, contactColumns, null, null, null);

        List<Contact> contacts = new ArrayList<>();

        if (contactCursor != null) {
            while (contactCursor.moveToNext())
            {
                String contactId = contactCursor.getString(0);
                // The contact id is read as text and parsed to Long to match the map keys; a
                // contact with no phone or email gets null arrays rather than empty ones.
                List<String> phoneNumberList = contactIdPhoneMap.get(Long.valueOf(contactId));
                List<String> emailList = contactIdEmailMap.get(Long.valueOf(contactId));
                String fullName = contactCursor.getString(1);
                String firstName = "";
                String lastName = "";

                // Only the first and last space-separated words are kept: "First Middle Last"
                // gives "First" and "Last", a single word gives an empty last name, and a null
                // name leaves both empty.
                if (fullName != null) {
                    String[] nameSplit = fullName.split(" ");
                    firstName = nameSplit[0];
                    lastName = nameSplit.length > 1 ? nameSplit[nameSplit.length - 1] : "";
                }

                contacts.add(Contact.createContact(fullName, firstName, lastName,
                        phoneNumberList == null ? null : phoneNumberList.toArray(new String[phoneNumberList.size()]),
                        emailList == null ? null : emailList.toArray(new String[emailList.size()]),
                        contactId));
            }
            contactCursor.close();
        }

        WritableArray contactsCallbackArray = Contact.asWritableArray(contacts);
        // Cleared before the callback runs, so a new fetch started from inside the callback is
        // accepted.
        mIsFetchingContacts = false;
        if (mContactsCallback != null) mContactsCallback.invoke(null, contactsCallbackArray);
    }

    private void invokeContactsCallbackWithNoContacts() {
        // Used when contacts permission is denied: clears the in-flight flag and delivers an empty
        // array.
        mIsFetchingContacts = false;
        mContactsCallback.invoke(null, Contact.asWritableArray(new ArrayList<>()));
    }

    public void sendLocalNotification(String title, String text) {
        final Intent launchIntent = new Intent(this, HomeActivity.class);
        // handleLaunchIntent turns this flag into a switch to the PLAY tab when the notification
        // is tapped.
        launchIntent.putExtra("SYNC_LOCAL_NOTIFICATION", true);
        // Keeps the low 28 bits of the clock, so the request code is a non-negative int no larger
        // than 268435455; different codes keep each notification's PendingIntent separate under
        // FLAG_UPDATE_CURRENT.
        int notificationId = (int)(System.currentTimeMillis() & 0xfffffff);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = AppUtils.getBitmapFromDrawable(getPackageManager().getApplicationIcon(
                this.getApplicationInfo()));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        Notification notification = builder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setChannelId(CHANNEL_ID)
                .setSmallIcon(R.drawable.search_icon)
                .setLargeIcon(icon)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_SOUND).build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later the channel must exist before notify; creating a channel with an
        // existing id again does nothing, so repeated calls are harmless.
        initializeNotificationChannel();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(mChannel);
        }

        // The notification id is always 0, so each new local notification replaces one that is
        // still shown.
        notificationManager.notify(0 , notification);
    }

    private void initializeNotificationChannel() {
        // Builds the high-importance channel object once and reuses it; below Android O it stays
        // null and no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mChannel == null) {
            mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
        }
    }

    public void toggleSideMenuDrawer(final String invokeType) {
        // "close" closes the drawer, and any other value opens it from the end edge, on the UI
        // thread.
        DrawerLayout drawerLayout = getHomeActivity().findViewById(R.id.drawer_layout);

        if (drawerLayout != null)
            runOnUiThread(() -> {
                if (invokeType.equals("close")) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
            });
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Refreshes the drawer's contents each time it finishes opening.
        mMenuDrawerFragment.updateDrawerView();
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Called by React Native when JavaScript doesn't consume a back press: with no fragments
        // on the stack, chat is disconnected and the app exits after 300 ms; otherwise the top
        // fragment is popped.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            LanravoModule.disconnectChat();
            GameUtils.exitLanravoWithDelay(HomeActivity.this, 300);
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    public boolean isHomeScreenMounted() {
        return mIsHomeScreenMounted;
    }

    public static void setCurrentChatRoomName(String chatRoomName) {
        // Forwards to a static setter on HomeActivityControllerImpl, so it works without an
        // activity instance.
        HomeActivityControllerImpl.setChatRoom(chatRoomName);
    }

    private void handlePermissionResults(String permission, boolean result) {
        // Only READ_CONTACTS is handled; results for other permissions are logged and ignored.
        switch (permission) {
            case "android.permission.READ_CONTACTS":
                if (result) invokeContactsCallbackWithDeviceContacts();
                else invokeContactsCallbackWithNoContacts();
                break;

            default:
                ContraUtils.log("HOME_ACTIVITY","d", "Unhandled Permission: " + permission + ": " + result);
                break;
        }
    }

    /**
     * Dagger scope: bindings marked with it exist once per Component instance, and inject builds
     * one Component per activity.
     */
    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface HomeActivityScope { }

    /**
     * Empty module whose instance inject passes to the subcomponent builder.
     */
    @dagger.Module
    public class ActivityModule { }

    /**
     * Work the activity hands to its injected controller: push handling, billing and payment
     * results, React setup and system UI. onCreate calls setActivity before any of the other
     * methods.
     */
    public interface Controller {
        void updatePayPalContext();

        void handlePayPalActivityResult(int requestCode, int resultCode, Intent data);

        void handlePushNotifications();

        void onBillingPackageActivityResult(int requestCode, int resultCode, Intent data);

        void updateOTAPackage(boolean isPushed);

        String getChatRoom(PushMessage msg);

        void handlePushMessageDeepLink(PushMessage pushMessage);

        void clearPushNotifications();

        void handlePendingPushMessageDeepLink();

        ReactInstanceManager getReactInstanceManager();

        void setupReactRootView(@Nullable Bundle args);

        void setInitialUiVisibility(String buildModel);

        void setActivity(HomeActivity homeActivity);

        void setupSystemUiVisibility(String buildModel);

        boolean useDeveloperSupport();

        void handleStoredNotifications();

        void onPushAvailable(PushMessage message);

        void onChatClientConnectionChanged(boolean isConnected);
    }

    @dagger.Module
    abstract static class AbstractModule {

        /**
         * Binds Controller to HomeActivityControllerImpl in the activity scope, so every injection
         * within one component shares a single controller.
         */
        @HomeActivityScope
        @Binds
        @NonNull
        public abstract Controller bindController(HomeActivityControllerImpl controller);

    }


    @HomeActivityScope
    @Subcomponent(modules = {HomeActivity.ActivityModule.class, HomeActivity.AbstractModule.class})
    public interface Component extends AndroidInjector<HomeActivity> {

        @Subcomponent.Builder
        interface Builder {

            Builder activityModule(HomeActivity.ActivityModule activityModule);

            @BindsInstance
            Builder homeActivity(HomeActivity homeActivity);

            Component build();
        }

        void inject(HomeActivity targetActivity);
    }

    /**
     * Session hooks that onResume and onPause of this activity call.
     */
    public interface CognitoLifecycleOwner {
        void onResumeSession();

        void onPauseSession();
    }

}
