/*
 * Moves control between the SDK's screens and the game. startMatch returns a start-match result to
 * the game that launched the SDK screen for result, arms a reminder alarm, may start a replay on
 * the stored game activity, and relaunches a Unity game. exitLanravo returns a cancelled result
 * instead. Both paths end in finish, which clears the foreground flag and fades out.
 * setGameActivity must run before a recorded match, or startReplay receives null.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;
import com.lanravo.R;
import com.lanravo.context.LanravoContext;
import com.lanravo.push.local.LocalNotificationReceiver;
import com.lanravo.storage.LanravoPreferences;

import java.lang.ref.WeakReference;

/**
 * Moves between the SDK's screens and the game.
 */
public class GameUtils {

    /** Time from handing a match to the game until the unfinished-game reminder fires. */
    private static final long UNFINISHED_GAME_REMINDER_MS = 15 * 60 * 1000L;

    /**
     * Reset to false by startMatch, so each match starts not ready until the game calls
     * gameIsReady.
     */
    private static boolean sGameIsReady;
    /**
     * Weak, so it doesn't keep a finished game activity alive; get() returns null before
     * setGameActivity or after collection.
     */
    private static WeakReference<Activity> sGameActivity = new WeakReference<>(null);

    /**
     * Keeps the game's activity, which launches the SDK and gets its result.
     */
    public static void setGameActivity(Activity activity) {
        sGameActivity = new WeakReference<>(activity);
    }

    /**
     * Records that the game's view is in place for the current match.
     */
    public static void gameIsReady() {
        sGameIsReady = true;
    }

    /**
     * Hands the current match to the game: the SDK screen, started for result by the game, returns
     * RESULT_OK with the start-match flag (and the replay flag when this match is recorded) and
     * finishes. A recorded match's replay starts on the game's activity; a Unity activity is brought
     * back with the same flags.
     */
    public static void startMatch(Activity activity) {
        sGameIsReady = false;
        setUnfinishedGameNotification(activity);
        Intent data = new Intent();
        data.putExtra(LanravoActivity.START_MATCH_INTENT_EXTRA, true);
        if (ReplayUtil.isReplayRecordingEnabled(activity, LanravoContext.getCurrentMatch(),
                LanravoContext.getCurrentTournament())) {
            data.putExtra(LanravoActivity.RECORD_REPLAY_INTENT_EXTRA, true);
            // Uses the stored game activity, not the SDK screen passed in, because that screen
            // finishes below.
            ReplayUtil.startReplay(sGameActivity.get(), LanravoContext.getCurrentMatch(),
                    LanravoContext.getCurrentTournament());
        }
        // Set before finish; an activity that finishes without a result delivers RESULT_CANCELED.
        activity.setResult(Activity.RESULT_OK, data);
        if (LanravoPreferences.instance(activity).isUnity()) {
            // A Unity game also gets the same start-match and replay extras on the intent that
            // brings its launch activity back.
            startUnityActivity(activity, data);
        }
        finish(activity);
    }

    /**
     * Starts the game's launch activity, which is the Unity player activity in a Unity game.
     */
    public static void startUnityActivity(Activity activity) {
        startUnityActivity(activity, new Intent());
    }

    private static void startUnityActivity(Activity activity, Intent extras) {
        // Null when the package has no launcher activity, and then nothing is started.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            activity.startActivity(intent.putExtras(extras));
        }
    }

    /**
     * Leaves the SDK for the game after the delay.
     */
    public static void exitLanravoWithDelay(Activity activity, int delayMs) {
        // Runs on the main thread whatever thread calls this; the posted task holds the activity
        // until it runs.
        new Handler(Looper.getMainLooper()).postDelayed(() -> exitLanravo(activity), delayMs);
    }

    /**
     * Leaves the SDK for the game without starting a match.
     */
    public static void exitLanravo(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.setResult(Activity.RESULT_CANCELED);
        finish(activity);
    }

    /**
     * Sets the reminder alarm that LanravoControlCenter.cancelUnfinishedGameNotification cancels when
     * the match ends or the SDK launches: the same request code (7) and receiver intent.
     */
    private static void setUnfinishedGameNotification(Activity activity) {
        // An alarm set with an equal PendingIntent replaces the earlier one, so repeated matches
        // keep a single reminder, due 15 × 60 × 1000 = 900000 ms from now.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(activity, 7, new Intent(activity, LocalNotificationReceiver.class), 0);
        ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + UNFINISHED_GAME_REMINDER_MS, alarmIntent);
    }

    private static void finish(Activity activity) {
        Lanravo.mIsLanravoActivityInForeground = false;
        activity.finish();
        // Must follow finish() to replace the exit animation with a fade.
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
}
