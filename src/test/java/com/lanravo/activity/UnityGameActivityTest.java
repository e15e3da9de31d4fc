/*
 * Drives UnityGameActivity's surface holder the way the Unity player would, and records every
 * SurfaceHolder callback it forwards so their order and sizes can be checked. With the
 * replay-recording extra, the holder gives the player a surface other than the window's, and the
 * activity takes up a recording surface sent over a local broadcast. Without it, the player draws
 * straight into the window. The tests also check that destroying the activity unregisters its
 * receiver, ends its GL handler thread and drops its EGL core. They check that a match handed back
 * from the home screen, with recording always on, switches pass-through off.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.lanravo.GameTestBase;
import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UnityGameActivityTest extends GameTestBase {

  /**
   * The player callback appends to this list, and the tests compare it against an exact sequence,
   * so any extra or reordered forward fails them.
   */
  private final List<String> calls = new ArrayList<>();

  /** What the Unity player registers on its SurfaceView's holder. */
  private final SurfaceHolder.Callback player = new SurfaceHolder.Callback() {
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      calls.add("created");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      // Width and height go into the entry, so a surface change forwarded with other sizes shows
      // up as a different string.
      calls.add("changed " + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      calls.add("destroyed");
    }
  };

  @Test
  public void recordedGameDrawsIntoTextureUntilRecordingStops() {
    ActivityController<UnityGameActivity> controller = Robolectric.buildActivity(UnityGameActivity.class,
        new Intent(app, UnityGameActivity.class).putExtra(LanravoActivity.RECORD_REPLAY_INTENT_EXTRA, true)).setup();
    UnityGameActivity game = controller.get();
    UnityGameActivity.LanravoSurfaceHolder holder = holder(game);
    // Kept for later comparison: while recording, the holder must return a different surface, and
    // after teardown it must return this one again.
    Surface window = holder.mTarget.getSurface();

    // The test calls the holder's callbacks itself, as the window would. It then waits for the
    // forward to the player, because that may arrive off the calling thread.
    holder.surfaceCreated(holder.mTarget);
    waitFor(() -> calls.contains("created"));
    assertNotNull(holder.getSurface());
    assertNotSame(window, holder.getSurface());
    holder.surfaceChanged(holder.mTarget, PixelFormat.RGBA_8888, 640, 960);
    waitFor(() -> calls.contains("changed 640x960"));

    // Only the width is given and y starts at 0. The assertion below expects the activity to have
    // written a positive multiple of 16 into this same Point.
    Point size = new Point(320, 0);
    LocalBroadcastManager.getInstance(app).sendBroadcastSync(
        new Intent("com.lanravo.replay.recording.new_recording_surface")
            .putExtra("surface", new Surface(new SurfaceTexture(1))).putExtra("surface_size", size));
    // mIsRecording turns true once the surface from the broadcast has been taken up.
    waitFor(() -> field(UnityGameActivity.class, game, "mIsRecording"));
    assertTrue(size.y > 0 && size.y % 16 == 0);
    LocalBroadcastManager.getInstance(app).sendBroadcastSync(
        new Intent("com.lanravo.replay.recording.stop_recording_service"));
    // Recording is stopped by broadcast before the activity pauses and the window surface goes
    // away, so destroyed is then the only further callback.
    controller.pause().stop();
    holder.surfaceDestroyed(holder.mTarget);
    assertEquals(List.of("created", "changed 640x960", "destroyed"), calls);
    assertSame(window, holder.getSurface());

    // Destroyed, the game lets go of its receiver, its EGL core and its GL thread.
    Handler gl = field(UnityGameActivity.class, game, "mHandler");
    // The GL handler was read before destroy so that its thread can still be checked after the
    // activity releases it.
    controller.destroy();
    // LocalBroadcastManager's mReceivers map is keyed by receiver, so a missing key means the
    // activity unregistered its receiver.
    Map<?, ?> receivers = field(LocalBroadcastManager.class, LocalBroadcastManager.getInstance(app), "mReceivers");
    assertFalse(receivers.containsKey(game.mBroadcastReceiver));
    waitFor(() -> !gl.getLooper().getThread().isAlive());
    assertNull(field(UnityGameActivity.class, game, "mEglCore"));
  }

  @Test
  public void recordingSwitchedOnOverLiveWindowSurfaceKeepsIt() {
    ActivityController<UnityGameActivity> controller = Robolectric.buildActivity(UnityGameActivity.class).setup();
    UnityGameActivity.LanravoSurfaceHolder holder = holder(controller.get());
    holder.surfaceCreated(holder.mTarget);

    // Recording is switched on by a new intent after the window surface already exists. The player
    // must still see exactly one created and one destroyed callback, with nothing extra.
    controller.newIntent(new Intent(app, UnityGameActivity.class).putExtra(LanravoActivity.RECORD_REPLAY_INTENT_EXTRA, true));
    holder.surfaceChanged(holder.mTarget, PixelFormat.RGBA_8888, 640, 960);
    AtomicBoolean ran = new AtomicBoolean();
    ((Handler) field(UnityGameActivity.class, controller.get(), "mHandler")).post(() -> ran.set(true));
    // Waiting for a task posted to the GL handler flushes whatever the surface change queued there
    // before the teardown below.
    waitFor(ran::get);
    holder.surfaceDestroyed(holder.mTarget);
    assertEquals(List.of("created", "changed 640x960", "destroyed"), calls);
  }

  @Test
  public void passThroughGameDrawsIntoWindow() {
    UnityGameActivity game = Robolectric.buildActivity(UnityGameActivity.class).setup().get();
    UnityGameActivity.LanravoSurfaceHolder holder = holder(game);

    holder.surfaceCreated(holder.mTarget);
    holder.surfaceChanged(holder.mTarget, PixelFormat.RGBA_8888, 640, 960);
    // The test waits for both callbacks because forwards may land asynchronously. Afterward the
    // holder's surface is the window's own.
    waitFor(() -> calls.size() == 2);
    assertSame(holder.mTarget.getSurface(), holder.getSurface());
    assertEquals(List.of("created", "changed 640x960"), calls);
  }

  @Test
  public void matchHandedOverSwitchesRecordingOn() throws Exception {
    // The replay.recording setting is served as alwaysOn so that handing over a match turns
    // recording on.
    serve(data -> data.getAsJsonObject("settings").addProperty("replay.recording", "alwaysOn"));
    ComponentName player = new ComponentName(app, UnityGameActivity.class);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    // This gives UnityGameActivity a launcher filter, so the intent that returns from the home
    // screen can name it as the game's component.
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, launcher);
    ActivityController<UnityGameActivity> controller = Robolectric.buildActivity(UnityGameActivity.class).setup();
    Lanravo.setUnityGameId(controller.get(), "77");
    signIn("u1");
    launchHome(controller.get());
    waitFor(() -> LanravoPreferences.instance(app).getReplaySettings() != null);

    // The first match in the server state is passed to the module as JSON. Home must then finish
    // and start the game activity with the start-match extra.
    LanravoModule.getInstance().startMatch(server.state().getAsJsonArray("matches").get(0).toString());
    waitFor(home::isFinishing);
    Intent back = shadowOf(home).getNextStartedActivity();
    assertEquals(player, back.getComponent());
    assertTrue(back.getBooleanExtra(LanravoActivity.START_MATCH_INTENT_EXTRA, false));
    controller.newIntent(back);
    // mPassThru false means the game no longer draws straight into the window.
    assertFalse(field(UnityGameActivity.class, controller.get(), "mPassThru"));
  }

  /** The holder the game finds on its SurfaceView, with the player's callback on it. */
  private UnityGameActivity.LanravoSurfaceHolder holder(UnityGameActivity game) {
    // The SurfaceView is the first child of the content frame, and its holder is read from
    // SurfaceView's private mSurfaceHolder. The cast expects the activity to have installed its
    // LanravoSurfaceHolder there.
    SurfaceView view = (SurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    SurfaceHolder holder = field(SurfaceView.class, view, "mSurfaceHolder");
    holder.addCallback(player);
    return (UnityGameActivity.LanravoSurfaceHolder) holder;
  }
}
