package com.lanravo.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;
import com.lanravo.R;
import com.lanravo.context.LanravoContext;
import com.lanravo.storage.LanravoPreferences;

import java.lang.ref.WeakReference;

/**
 * Moves between the SDK's screens and the game.
 */
public class GameUtils {

  private static boolean sGameIsReady;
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
    Intent data = new Intent();
    data.putExtra(LanravoActivity.START_MATCH_INTENT_EXTRA, true);
    if (ReplayUtil.isReplayRecordingEnabled(activity, LanravoContext.getCurrentMatch(),
        LanravoContext.getCurrentTournament())) {
      data.putExtra(LanravoActivity.RECORD_REPLAY_INTENT_EXTRA, true);
      ReplayUtil.startReplay(sGameActivity.get(), LanravoContext.getCurrentMatch(),
          LanravoContext.getCurrentTournament());
    }
    activity.setResult(Activity.RESULT_OK, data);
    if (LanravoPreferences.instance(activity).isUnity()) {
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
    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
    if (intent != null) {
      activity.startActivity(intent.putExtras(extras));
    }
  }

  /**
   * Leaves the SDK for the game after the delay.
   */
  public static void exitLanravoWithDelay(Activity activity, int delayMs) {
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

  private static void finish(Activity activity) {
    Lanravo.mIsLanravoActivityInForeground = false;
    activity.finish();
    activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
  }
}
