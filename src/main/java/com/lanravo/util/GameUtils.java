package com.lanravo.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;
import com.lanravo.R;
import com.lanravo.context.LanravoContext;

/**
 * Moves between the SDK's screens and the game.
 */
public class GameUtils {

  private static boolean sGameIsReady;

  /**
   * Records that the game's view is in place for the current match.
   */
  public static void gameIsReady() {
    sGameIsReady = true;
  }

  /**
   * Hands the current match to the game: the SDK screen, started for result by the game, returns
   * RESULT_OK with the start-match flag (and the replay flag when this match is recorded) and
   * finishes.
   */
  public static void startMatch(Activity activity) {
    sGameIsReady = false;
    Intent data = new Intent();
    data.putExtra(LanravoActivity.START_MATCH_INTENT_EXTRA, true);
    if (ReplayUtil.isReplayRecordingEnabled(activity, LanravoContext.getCurrentMatch(),
        LanravoContext.getCurrentTournament())) {
      data.putExtra(LanravoActivity.RECORD_REPLAY_INTENT_EXTRA, true);
    }
    activity.setResult(Activity.RESULT_OK, data);
    finish(activity);
  }

  /**
   * Starts the game's launch activity, which is the Unity player activity in a Unity game.
   */
  public static void startUnityActivity(Activity activity) {
    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
    if (intent != null) {
      activity.startActivity(intent);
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
