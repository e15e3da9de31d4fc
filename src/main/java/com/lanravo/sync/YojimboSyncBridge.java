package com.lanravo.sync;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Tournament;
import com.lanravo.util.ContraUtils;

/**
 * Java side of the sync-match client. The sync server is the game's own, so this keeps the
 * client's state: connected, match completed, paused, analytics started.
 */
public class YojimboSyncBridge {

  private static final String TAG = "YojimboSyncBridge";

  private static boolean sConnected;
  private static boolean sMatchCompleted;
  private static boolean sPaused;
  private static boolean sAnalyticsStarted;

  private YojimboSyncBridge() {
  }

  /**
   * Marks the match completed and the current tournament's sync completed, then runs onDone.
   */
  public static void handleMatchCompleted(Runnable onDone) {
    sMatchCompleted = true;
    Tournament tournament = LanravoContext.getCurrentTournament();
    if (tournament != null) {
      tournament.setSyncCompleted(true);
    }
    onDone.run();
  }

  public static void disconnectClient() {
    ContraUtils.log(TAG, "d", "disconnectClient");
    sConnected = false;
  }

  public static void onActivityResumed() {
    sPaused = false;
  }

  public static void onActivityPaused() {
    sPaused = true;
  }

  public static void startAnalytics() {
    sAnalyticsStarted = true;
  }
}
