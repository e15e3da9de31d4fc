/* Stand-in for Unity's UnityPlayerActivity: an activity whose content is the player's one SurfaceView. */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UnityPlayer.currentActivity = this;
    SurfaceView playerView = new SurfaceView(this);
    setContentView(playerView);
    playerView.requestFocus();
  }

  @Override
  protected void onDestroy() {
    if (UnityPlayer.currentActivity == this) {
      UnityPlayer.currentActivity = null;
    }
    super.onDestroy();
  }
}
