/* Stand-in for Unity's UnityPlayer: holds the activity the game runs in. */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
  /** The running player's activity; null while none runs. */
  public static Activity currentActivity;
}
