/*
 * Stand-in for the native sync-match client's Java bridge, which is not part of this project: it
 * answers match completion by marking the current tournament's sync completed; its resume, pause
 * and analytics calls do nothing here.
 */
package com.lanravo.sync;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Tournament;
import com.lanravo.util.ContraUtils;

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
