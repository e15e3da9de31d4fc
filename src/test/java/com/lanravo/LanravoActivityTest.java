/*
 * Checks that a LanravoActivity subclass's view is not drawn in the activity's own window. Instead
 * the window shows a SurfaceView, and the game view is moved into a holder shown on a
 * Presentation. View lookups and touches must still reach the game. Replay recording, a GL draw
 * failure and a stop/restart cycle must each leave the activity's private fields, read through
 * reflection, in the expected state.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.grafika.gles.WindowSurface;
import com.lanravo.util.LanravoBaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LanravoActivityTest extends GameTestBase {

  /**
   * generateViewId never clashes with resource ids; the same id is shared by the game view's
   * TextView and the lookup assertions.
   */
  private static final int SCORE_ID = View.generateViewId();

  /** A game that shows its view as an ordinary activity would. */
  public static class Game extends LanravoActivity {
    /**
     * MotionEvent.obtain copies each event because the dispatched one may be recycled after the
     * listener returns; the listener returns add's true, so every touch counts as handled.
     */
    final List<MotionEvent> touches = new ArrayList<>();
    FrameLayout gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      gameView = new FrameLayout(this);
      TextView score = new TextView(this);
      score.setId(SCORE_ID);
      gameView.addView(score);
      gameView.setOnTouchListener((view, event) -> touches.add(MotionEvent.obtain(event)));
      setContentView(gameView);
    }
  }

  @Test
  public void gameViewIsShownThroughVirtualDisplay() {
    ActivityController<Game> controller = Robolectric.buildActivity(Game.class);
    Game game = controller.get();
    // Requested before setup, so onCreate already runs in landscape and isPortraitOrientation must
    // then report false.
    game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    controller.setup();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(LanravoBaseActivity.isPortraitOrientation());

    // The window's content frame holds a single child whose first child is the SurfaceView, not
    // the game's own view.
    ViewGroup content = (ViewGroup) game.findViewByIdInternal(android.R.id.content);
    assertEquals(1, content.getChildCount());
    ViewGroup surfaceHolder = (ViewGroup) content.getChildAt(0);
    assertTrue(surfaceHolder.getChildAt(0) instanceof SurfaceView);
    SurfaceView surfaceView = (SurfaceView) surfaceHolder.getChildAt(0);
    ViewGroup gameHolder = (ViewGroup) game.gameView.getParent();
    assertNotNull(gameHolder);
    // Before any surface exists, the game holder is not attached to anything.
    assertNull(gameHolder.getParent());
    // The activity's findViewById still returns the game's TextView even though gameView is
    // outside the window.
    assertSame(game.gameView.findViewById(SCORE_ID), game.findViewById(SCORE_ID));

    // A 320×470 surface leads to a presentation being shown, and once it is showing the game
    // holder is attached to its window.
    shadowOf(surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(1, 320, 470);
    waitFor(() -> field(LanravoBaseActivity.class, game, "mGamePresentation") != null);
    Presentation presentation = field(LanravoBaseActivity.class, game, "mGamePresentation");
    assertTrue(presentation.isShowing());
    assertNotNull(gameHolder.getParent());

    long now = SystemClock.uptimeMillis();
    // A down event at (10, 20) sent to the activity arrives exactly once at the game view, with x
    // unchanged.
    game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
    assertEquals(1, game.touches.size());
    assertEquals(10f, game.touches.get(0).getX(), 0.01f);

    // A recording service hands the game its encoder surface, then stops.
    Point size = new Point(320, 0);
    LocalBroadcastManager.getInstance(app).sendBroadcastSync(
        new Intent("com.lanravo.replay.recording.new_recording_surface")
            .putExtra("surface", new Surface(new SurfaceTexture(1))).putExtra("surface_size", size));
    waitFor(() -> Boolean.TRUE.equals(field(LanravoBaseActivity.class, game, "mIsRecording")));
    // The height follows the SurfaceView's aspect ratio, rounded to a multiple of 16.
    assertTrue(size.y > 0);
    // Worked case for a 320×470 view: 320 × 470 / 320 / 16 = 29.375, which rounds to 29, and 29 ×
    // 16 = 464 is written back into size.y.
    assertEquals(Math.round(320.0 * surfaceView.getHeight() / surfaceView.getWidth() / 16) * 16, size.y);
    assertNotNull(field(LanravoBaseActivity.class, game, "mEncoderGLSurface"));

    // A draw error rebuilds GL: the recording goes on on the new EGL core, and a new presentation
    // replaces the one whose display was released.
    SurfaceTexture failing = new SurfaceTexture(2) {
      // updateTexImage throws, so the first draw that latches this texture fails.
      @Override
      public void updateTexImage() {
        throw new IllegalStateException("draw error");
      }
    };
    ((Handler) field(LanravoBaseActivity.class, game, "mHandler")).post(() -> game.onFrameAvailable(failing));
    waitFor(() -> field(LanravoBaseActivity.class, game, "mGamePresentation") != presentation);
    assertFalse(presentation.isShowing());
    assertTrue(((WindowSurface) field(LanravoBaseActivity.class, game, "mEncoderGLSurface")).swapBuffers());

    // The recording stops while the game is stopped; its restart adds no pause to the next one.
    controller.pause().stop();
    LocalBroadcastManager.getInstance(app).sendBroadcastSync(
        new Intent("com.lanravo.replay.recording.stop_recording_service"));
    // The stop broadcast is handled even while the activity is stopped, and it drops the encoder
    // surface.
    waitFor(() -> field(LanravoBaseActivity.class, game, "mEncoderGLSurface") == null);
    controller.restart();
    assertEquals(0L, (long) field(LanravoBaseActivity.class, game, "mPresentationTimeDelta"));
    assertFalse(field(LanravoBaseActivity.class, game, "mIsRecording"));
  }
}
