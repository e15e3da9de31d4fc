package com.lanravo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Match;
import com.lanravo.model.SettingCell;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.push.local.LocalNotificationReceiver;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.IntegrationVerification;
import com.lanravo.util.LanravoBaseActivity;
import com.lanravo.util.LanravoBaseNativeActivity;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.ReportScoreManager;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Scope;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The Lanravo control center. Coordinates SDK initialization, the launch
 * settings and score reporting.
 *
 * @see LanravoControlCenter#get()
 *
 */
public final class LanravoControlCenter implements
        LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoControlCenter> {

    private static final String TAG = "LANRAVO_CONTROL_CENTER";
    private static final String APP_DISABLED_FRAGMENT = "AppDisabledFragment_SettingsFailed";
    private static final String LAUNCH_REQUIREMENTS = "LAUNCH_REQUIREMENTS";

    @SuppressLint("StaticFieldLeak")
    private static LanravoControlCenter mControlCenter;

    @Inject
    @Named("Current") @Nullable
    Provider<Activity> mActivity;

    @Inject
    @NonNull
    LanravoApi mLanravoApi;

    @Inject
    @NonNull
    DeepLinkUtil mDeepLinkUtil;

    @Inject
    @NonNull
    PreferencesManager.LanravoManager mLanravoPreferences;

    @Inject
    @NonNull
    ReportScoreManager mReportScoreManager;

    @Inject
    @NonNull
    DeviceUtils mDeviceUtils;

    @Inject
    @NonNull
    LanravoReactNativeController mReactController;

    @Inject
    @NonNull
    IntegrationVerification mIntegration;

    private final ReportScoreManager.ReportScoreListener mReportScoreListener = new ReportScoreManager.ReportScoreListener() {
        // A null result means the submit failed, and only a log line is written. Any other result
        // is sent to React as DisplayMatchResults.
        public void onReportResult(HashMap result) {
            if (result == null) {
                ContraUtils.log(TAG, "d", String.format(Locale.getDefault(), "SubmitScore for Match Failed: %s", result));
                return;
            }

            // serializeNulls keeps keys whose value is null in the JSON instead of dropping them.
            Gson gson = new GsonBuilder().serializeNulls().create();
            String json = gson.toJson(result);
            mReactController.emit("DisplayMatchResults", json);
        }
    };

    /**
     * Default preferences holding the {@link #LAUNCH_REQUIREMENTS} flag,
     * which is set once the game settings have been fetched.
     */
    private SharedPreferences mDefaultPreferences;

    /**
     * List of classes that are listening for when {@link #LAUNCH_REQUIREMENTS}
     * have completed successfully.
     */
    private List<RequiredSetupListener> mRequirementsListeners = new ArrayList<>();

    private Component mControlCenterComponent;

    /**
     * Builds the control center subcomponent with this instance bound, then fills the injected
     * fields.
     */
    public void inject(LanravoApplicationDelegate.AppComponent component, LanravoControlCenter instance) {
        mControlCenterComponent = component.controlCenterBuilder()
                .controlCenter(instance)
                .controlModule(new ControlModule())
                .build();
        mControlCenterComponent.inject(this);
    }

    @dagger.Module
    class ControlModule {
        
    }

    @ControlCenterScope
    @Subcomponent(modules = ControlModule.class)
    public interface Component {
        @Subcomponent.Builder
        interface Builder {
            @BindsInstance
            Component.Builder controlCenter(LanravoControlCenter controlCenter);

            Component.Builder controlModule(ControlModule module);

            Component build();
        }
        void inject(LanravoControlCenter instance);
    }

    @Documented
    @Scope
    @Retention(RetentionPolicy.RUNTIME)
    @interface ControlCenterScope {
    }

    /**
     * Interface for external classes to listen to when the base set of
     * requirements that Lanravo need to properly handle is complete.
     */
    public interface RequiredSetupListener {
        void onRequirementsComplete();
    }

    /**
     * Interface for external classes to listen to when Lanravo initialization
     * has successfully completed.
     */
    public interface InitializationListener {
        void onSuccess();
        void onError(String errorMessage);
    }

    private LanravoControlCenter(Context context) {
        mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Instantiates the singleton instance of the app's control center if
     * there isn't one already present.
     *
     * @param context Context object needed by the control center to perform certain actions
     */
    static void create(Context context) {
        // Only the first context is kept, and later calls are ignored. get returns null until this
        // has run.
        if (mControlCenter == null) {
            mControlCenter = new LanravoControlCenter(context);
        }
    }

    /**
     * Returns the singleton instance of the control center.
     *
     * @return LanravoControlCenter instance
     */
    static LanravoControlCenter get() {
        return mControlCenter;
    }

    /**
     * This method is used by external classes to tap into when
     * the app requirements have successfully completed so they can
     * proceed with their own protocol that is dependent on this
     * information. The listeners are called from
     * {@link #updateRequirementsListeners()}.
     *
     * @param listener Class implementing the setup completed interface
     */
    public void addRequirementsListener(RequiredSetupListener listener) {
        mRequirementsListeners.add(listener);
    }

    /**
     * Singleton entry point for SDK startup. Dagger injection has to run first, because
     * mIntegration, mLanravoApi and the other injected fields are only set by it.
     */
    void initialize(Activity activity, final InitializationListener listener) {
        LanravoApplicationDelegate.initDagger(activity);
        mControlCenter.inject(LanravoApplicationDelegate.getComponent(), mControlCenter);

        // run integration checks
        if (!mIntegration.verify(listener)) {
          return;
        }

        requiredSetup();

        prepareSDK();
        // This call does not wait for the settings request started above to finish. Callers that
        // need the settings use addRequirementsListener or hasLaunchRequirements.
        listener.onSuccess();
    }

    /**
     * Base set of requirements needed for Lanravo: fetching the game settings.
     */
    private void requiredSetup() {
        // The requirements are recorded as not met until the settings
        // have been fetched successfully.
        mDefaultPreferences.edit().putBoolean(LAUNCH_REQUIREMENTS, false).apply();

        fetchSettings();
    }

    private void fetchSettings() {
        showSettingsFetchLoadingIndicator();
        mLanravoApi.getSettings(new Callback<SettingCell[]>() {
            @Override
            public void success(SettingCell[] settings, Response response) {
                // The flag is set before the listeners run, so a listener that checks
                // hasLaunchRequirements already sees true.
                mDefaultPreferences.edit().putBoolean(LAUNCH_REQUIREMENTS, true).apply();
                updateRequirementsListeners();
                showHideLoadingIndicator(false);
                onSettingsSuccess(settings);
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", String.format(Locale.getDefault(), "Error getting Game Settings: msg: %s, body: %s, response: %s, url: %s, successType: %s, cause: %s",
                        error.getMessage(),
                        error.getBody(),
                        error.getResponse(),
                        error.getUrl(),
                        error.getSuccessType(),
                        error.getCause()));
                showHideLoadingIndicator(false);
                onSettingsFailure();
            }
        });
    }

    private void showSettingsFetchLoadingIndicator() {
        // The dialog appears only if the flag is still false after 1000 ms and the app-disabled
        // screen is not up. A fetch that succeeds within that second never shows it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!hasLaunchRequirements() && getFragment(getSupportFragmentManager(), APP_DISABLED_FRAGMENT) == null) {
                showHideLoadingIndicator(true);
            }
        }, 1000L);
    }

    private void showHideLoadingIndicator(boolean show) {
        Activity activity = mActivity.get();
        // Only AppCompatActivity hosts the progress dialog, because it needs the support fragment
        // manager. Other activities get no indicator.
        if (activity != null && activity instanceof AppCompatActivity) {
            if (show) {
                ProgressModalDialog.show(((AppCompatActivity)activity).getSupportFragmentManager());
            } else {
                ProgressModalDialog.dismiss(((AppCompatActivity)activity).getSupportFragmentManager());
            }
        }
    }

    /**
     * Called once all the necessary requirements have been completed.
     * Calls all stored listeners and then clears them.
     */
    private void updateRequirementsListeners() {
        // Each listener fires once and the list is then emptied. A listener added after this point
        // is not called unless a later fetch succeeds.
        for (RequiredSetupListener listener : mRequirementsListeners) {
            listener.onRequirementsComplete();
        }

        mRequirementsListeners.clear();
    }

    private void onSettingsSuccess(SettingCell[] settings) {
        mLanravoPreferences.updateSettings(settings);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The disabled fragment is present only after an earlier fetch failed. On a successful
        // retry the launch is started again and the activity under the fragment is finished.
        if (fragmentManager != null && getFragment(fragmentManager, APP_DISABLED_FRAGMENT) != null) {
            // Re-trigger SDK launch.
            Activity activity = mActivity.get();
            Lanravo.handleLaunch(activity);

            // Finish underlying activity.
            activity.finish();
        }
    }

    private void onSettingsFailure() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added only if none with this tag exists, so repeated failed retries do
        // not stack copies.
        if (fragmentManager != null && getFragment(fragmentManager, APP_DISABLED_FRAGMENT) == null) {
            AppDisabledFragment fragment = AppDisabledFragment.newInstance(R.string.skz_major_error_server_down,
                    view -> fetchSettings());
            fragmentManager.beginTransaction()
                    .add(fragment, APP_DISABLED_FRAGMENT)
                    .addToBackStack(APP_DISABLED_FRAGMENT)
                    .commit();
        }
    }

    private FragmentManager getSupportFragmentManager() {
        Activity activity = mActivity.get();
        return (activity != null && activity instanceof AppCompatActivity)
                ? ((AppCompatActivity)activity).getSupportFragmentManager() : null;
    }

    private Fragment getFragment(FragmentManager fragmentManager, String fragmentTag) {
        return fragmentManager != null ? fragmentManager.findFragmentByTag(fragmentTag) : null;
    }

    /**
     * Called after the base requirements for the SDK have successfully completed.
     * This includes the following;
     * <p/>
     * Release any stale game content.
     */
    private void prepareSDK() {
        mReactController.releaseStaleAssets();
    }

    void processDeepLinkIntent(Intent intent) {
        mDeepLinkUtil.processDeepLinkIntent(intent);
    }

    void showInitializationFailureDialog(Activity context, String message) {
        // Activities without a support fragment manager get a toast and are finished at once.
        // Otherwise both dialog buttons finish the activity.
        if (!(context instanceof AppCompatActivity)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            context.finish();
        } else {
            GeneralAlertDialog alert = GeneralAlertDialog.newInstance(message, false, true);
            // The listener is set through a static setter before the dialog is shown.
            GeneralAlertDialog.setListener(new InitializationFailureDialog(context));
            alert.show(((AppCompatActivity)context).getSupportFragmentManager());
        }
    }

    static class InitializationFailureDialog implements GeneralAlertDialog.NoticeDialogListener {

        private final Activity activity;

        InitializationFailureDialog(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onDialogPositiveClick(DialogFragment dialog) {
            activity.finish();
        }

        @Override
        public void onDialogNegativeClick(DialogFragment dialog) {
            activity.finish();
        }
    }

    void registerActivity(Activity activity) {
        LanravoApplicationDelegate.registerDaggerActivity(activity);
    }

    void cancelUnfinishedGameNotification(Activity context) {
        // AlarmManager cancels only a PendingIntent with the same request code and an equivalent
        // intent. Request code 7 and the receiver class must therefore match the ones used when
        // the alarm was set.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 7, new Intent(context, LocalNotificationReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    @SuppressLint("PrivateResource")
    void returnToLanravo(@NonNull Activity activity) {
        Intent mainIntent = new Intent(activity, HomeActivity.class);
        // The context class loader lets the receiving activity unmarshal the match extra.
        mainIntent.setExtrasClassLoader(Thread.currentThread().getContextClassLoader());
        mainIntent.putExtra("plow_type", LanravoConstants.SUBMIT_SCORE);
        mainIntent.putExtra("plow_match", LanravoContext.getCurrentMatch());
        // Starting the activity is posted to the UI thread, so this method can be called from
        // another thread.
        activity.runOnUiThread(() -> {
            activity.startActivityForResult(mainIntent, Lanravo.START_LANRAVO_CODE);
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        });
    }

    /**
     * Performs essential closing logic for a game that is completing or ending before
     * returning to Lanravo
     *
     * @param activity - The activity that called one of the report score methods
     */
    void executeGameCleanup(@NonNull Activity activity) {
        // Cleanup order: stop the replay, clear the current match, cancel the pending
        // notification, restore the previous orientation, then end any sync match state.
        ReplayUtil.stopReplay();
        LanravoContext.clearCurrentMatch();
        cancelUnfinishedGameNotification(activity);
        mDeviceUtils.sendPreviousOrientation();
        LanravoBaseActivity.cleanupSyncMatchState();
        LanravoBaseNativeActivity.cleanupSyncMatchState();
    }

    /**
     * Checks if the current match is synchronous or not
     * @return boolean of if match is synchronous or not
     */
    private boolean isSyncTournament() {
        Tournament tournament = LanravoContext.getCurrentTournament();
        return (tournament != null && tournament.isSynchronous());
    }

    /**
     * Handles reporting the score of the match
     */
    void reportScore(@NonNull Activity activity, BigDecimal score, @NonNull ReportScoreManager.ReportScoreListener reportScoreListener) {
        if (isSyncTournament()) {
            reportSyncScore(activity, score, reportScoreListener);
        } else {
            reportAsyncScore(activity, score, reportScoreListener);
        }

        // This runs right after either branch returns, including the sync path that only schedules
        // a later report.
        mReportScoreManager.clearPendingMatch();
    }

    /**
     * Reports the score of a sync tournament. While sync has not completed yet,
     * the match completion is handed to yojimbo first and the score is reported
     * again afterwards. Otherwise yojimbo is shut down, the score is submitted and
     * the sync scores are polled until they are reported.
     */
    private void reportSyncScore(@NonNull Activity activity, BigDecimal score, @NonNull ReportScoreManager.ReportScoreListener reportScoreListener) {
        if (isSyncTournamentPending()) {
            handleMatchCompleted(activity, score, reportScoreListener);
        } else {
            // Yojimbo is disconnected before the score is submitted, so no reconnection attempt
            // runs while the match completes.
            handleSyncShutdown();
            submitScore(activity, score);
            Handler handler = new Handler(Looper.getMainLooper());
            pollSyncScores(handler, activity, reportScoreListener);
        }
    }

    /**
     * Checks if tournament is synchronous and whether it is already completed.
     *
     * @return If tournament is synchronous and is not completed
     */
    private boolean isSyncTournamentPending() {
        Tournament tournament = LanravoContext.getCurrentTournament();
        return (tournament != null && tournament.isSynchronous() && !tournament.isSyncCompleted());
    }

    /**
     * Notifies yojimbo that the match completed, and reports the score again
     * once it calls back.
     *
     * @param activity: the current activity where score is being reported from
     * @param score: the score of the match
     * @param reportScoreListener: listener notified once the scores are reported
     */
    private void handleMatchCompleted(@NonNull Activity activity, BigDecimal score, @NonNull ReportScoreManager.ReportScoreListener reportScoreListener) {
        // When yojimbo calls back, reportScore runs again from the start. If sync has completed by
        // then, it takes the shutdown-and-submit path.
        YojimboSyncBridge.handleMatchCompleted(() -> reportScore(activity, score, reportScoreListener));
    }

    /**
     * Disconnects Yojimbo so that the current user is not doing a reconnection attempt while the current game is completing
     */
    private void handleSyncShutdown() {
        Tournament tournament = LanravoContext.getCurrentTournament();
        if (tournament != null && tournament.isSynchronous()) {
            ContraUtils.log(TAG, "d", "Lanravo received match completion. Shutting down yojimbo...");
            YojimboSyncBridge.disconnectClient();
        }
    }

    /**
     * Runs on the main looper every 500 ms until areScoresReported is true. Each pass that finds
     * the scores missing fetches them again before rescheduling.
     */
    private void pollSyncScores(@NonNull Handler handler, @NonNull Activity activity, @NonNull ReportScoreManager.ReportScoreListener reportScoreListener) {
        if (mReportScoreManager.areScoresReported()) {
            reportScoreListener.onScoresReported();
        } else {
            mReportScoreManager.fetchSyncScores(activity);
            handler.postDelayed(() -> pollSyncScores(handler, activity, reportScoreListener), 500);
        }
    }

    /**
     * Reports asynchronous tournament score, which can be either abort or submit
     * Automatically completes the report.
     */
    private void reportAsyncScore(@NonNull Activity activity, @Nullable BigDecimal score, @NonNull ReportScoreManager.ReportScoreListener reportScoreListener) {
        // The submit is scheduled with a 500 delay, and the listener is notified at once without
        // waiting for the submit to finish.
        submitScore(activity, score, 500);
        reportScoreListener.onScoresReported();
    }

    /**
     * Handles submitting or aborting a match to the Lanravo server
     */
    private void submitScore(@NonNull Activity activity, @Nullable BigDecimal score) {
        submitScore(activity, score, 0);
    }

    private void submitScore(@NonNull Activity activity, @Nullable BigDecimal score, int delay) {
        User user = LanravoUserPreferences.instance(activity).getUser();
        Match match = LanravoContext.getCurrentMatch();
        // Nothing is sent unless both a current match and a stored user exist. A null score means
        // the match is aborted rather than submitted.
        if (match != null && user != null) {
            if (score != null) {
                mReportScoreManager.submit(user, match, score, mReportScoreListener, delay);
            } else {
                mReportScoreManager.abort(user, match, mReportScoreListener, delay);
            }
        }
    }

    /**
     * Denotes if all app requirements have successfully completed yet.
     *
     * @return True if the requirements are all complete. False, otherwise.
     */
    public boolean hasLaunchRequirements() {
        // Reads false when the flag has never been written.
        return mDefaultPreferences.getBoolean(LAUNCH_REQUIREMENTS, false);
    }
}
