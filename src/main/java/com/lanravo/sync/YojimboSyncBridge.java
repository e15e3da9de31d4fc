package com.lanravo.sync;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Tournament;
import com.lanravo.util.ContraUtils;

/**
 * Java side of the sync-match client. The sync server is the game's own, so this only answers
 * match completion; the client's other calls have nothing to do here.
 */
public class YojimboSyncBridge {

  private static final String TAG = "YojimboSyncBridge";

  /**
   * Marks the current tournament's sync completed, then runs onDone.
   */
  public static void handleMatchCompleted(Runnable onDone) {
    Tournament tournament = LanravoContext.getCurrentTournament();
    if (tournament != null) {
      tournament.setSyncCompleted(true);
    }
    onDone.run();
  }

  public static void disconnectClient() {
    ContraUtils.log(TAG, "d", "disconnectClient");
  }

  public static void onActivityResumed() {
  }

  public static void onActivityPaused() {
  }

  public static void startAnalytics() {
  }
}
