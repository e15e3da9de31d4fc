/*
 * Stand-in for Unity's UnityPlayerActivity: an activity whose content is the player's one
 * SurfaceView, on whose holder the player registers its callback to follow the surface it draws into.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity {
  /** The surface the player draws into; null while it has none. */
  private Surface mSurface;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UnityPlayer.currentActivity = this;
    // A bare SurfaceView and no game; Unity's activity creates a UnityPlayer view and makes it the
    // content.
    SurfaceView playerView = new SurfaceView(this);
    playerView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        mSurface = holder.getSurface();
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurface = holder.getSurface();
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        mSurface = null;
      }
    });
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
