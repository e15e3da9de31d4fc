/*
 * Tests replay streaming in three ways: a match started from the home screen streams over RTSP
 * until its score is reported, the choice to record follows the replay.recording setting and the
 * match, and the replay thread starts at most one stream. ReplayUtil keeps its handler and client
 * in static fields. The tests read these by name through field(), along with the private state of
 * the client, the stream and the activity. holdReplayThread blocks the replay thread so calls can
 * queue before it runs, and drainReplayThread waits until everything already posted has run.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.android.grafika.gles.WindowSurface;
import com.google.gson.JsonObject;
import com.lanravo.GameTestBase;
import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;
import com.lanravo.LanravoActivityTest;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.rtsp.RtspClient;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.VideoStream;
import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ReplayUtilTest extends GameTestBase {

  @Test
  public void recordedMatchStreamsUntilScoreIsReported() throws Exception {
    // perMatch records only a match that asks for it, as the one started below does.
    serve(data -> data.getAsJsonObject("settings").addProperty("replay.recording", "perMatch"));
    signIn("u1");
    LanravoActivityTest.Game game = Robolectric.buildActivity(LanravoActivityTest.Game.class).setup().get();
    launchHome(game);
    // Replay settings arrive after launch, so recording can be decided only once they are stored.
    waitFor(() -> LanravoPreferences.instance(app).getReplaySettings() != null);

    JsonObject match = server.state().getAsJsonArray("matches").get(0).getAsJsonObject();
    match.addProperty("record_replay", true);
    LanravoModule.getInstance().startMatch(match.toString());
    // Starting the match finishes home with a result that tells the game to record.
    waitFor(home::isFinishing);
    assertTrue(shadowOf(home).getResultIntent().getBooleanExtra(LanravoActivity.RECORD_REPLAY_INTENT_EXTRA, false));

    // The encoder surface appears only once the stream is running.
    waitFor(() -> field(LanravoBaseActivity.class, game, "mEncoderGLSurface") != null);
    RtspClient client = client();
    // Host, port, path and user come from the replay settings the test server serves.
    assertEquals("127.0.0.1", field(RtspClient.class, client, "mHost"));
    assertEquals(1935, (int) field(RtspClient.class, client, "mPort"));
    assertEquals("/replays/p1", field(RtspClient.class, client, "mPath"));
    assertEquals("replay", field(RtspClient.class, client, "mUsername"));
    assertEquals(1, (int) field(RtspClient.class, client, "mTransportMode"));
    assertTrue(field(RtspClient.class, client, "mStreaming"));
    Session session = field(RtspClient.class, client, "mSession");
    VideoQuality quality = field(VideoStream.class, session.getVideoTrack(), "mQuality");
    // Robolectric's 320x470 screen: the short side scaled to 384, the long one to 560 (x16).
    assertEquals(384, quality.resX);
    assertEquals(560, quality.resY);
    // 30 frames a second at 1,000,000 bits a second.
    assertEquals(30, quality.framerate);
    assertEquals(1000000, quality.bitrate);
    // The game draws into the encoder input that the stream handed it, at the stream's width.
    Surface input = field(ProjectionVideoSource.class, field(VideoStream.class, session.getVideoTrack(), "mSource"), "mSurface");
    assertSame(input, field(WindowSurface.class, field(LanravoBaseActivity.class, game, "mEncoderGLSurface"), "mSurface"));
    assertEquals(384, (int) field(LanravoBaseActivity.class, game, "mVideoWidth"));

    // A running stream is not started twice.
    ReplayUtil.startReplay(game, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());
    shadowOf(game.getMainLooper()).idle();
    assertSame(client, client());

    // Reporting the score ends the stream: the surface goes, the static client is cleared and the
    // old client stops streaming.
    Lanravo.reportScore(game, BigDecimal.TEN);
    waitFor(() -> field(LanravoBaseActivity.class, game, "mEncoderGLSurface") == null);
    assertNull(client());
    assertFalse(field(RtspClient.class, client, "mStreaming"));
    assertFalse(field(LanravoBaseActivity.class, game, "mIsRecording"));
  }

  @Test
  public void recordingFollowsSettingAndMatch() {
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    LanravoPreferences preferences = LanravoPreferences.instance(app);
    // recorded is the server's first match as it stands; asked is the same match with
    // record_replay set.
    Match recorded = Lanravo.GSON.fromJson(
        server.state().getAsJsonArray("matches").get(0).getAsJsonObject(), Match.class);
    JsonObject json = server.state().getAsJsonArray("matches").get(0).getAsJsonObject();
    json.addProperty("record_replay", true);
    Match asked = Lanravo.GSON.fromJson(json, Match.class);

    setting(preferences, "alwaysOn");
    // alwaysOn still gives false until replay settings are stored.
    assertFalse("no replay settings", ReplayUtil.isReplayRecordingEnabled(game, asked, asked.getTournament()));
    preferences.updateReplaySettings(Lanravo.GSON.fromJson(server.state().get("replay_settings"), ReplaySettings.class));
    // Under alwaysOn a match records without asking for it.
    assertTrue(ReplayUtil.isReplayRecordingEnabled(game, recorded, recorded.getTournament()));
    // A null tournament gives false whatever the setting.
    assertFalse("no tournament", ReplayUtil.isReplayRecordingEnabled(game, asked, null));
    setting(preferences, "alwaysOff");
    // alwaysOff wins over the match's request.
    assertFalse(ReplayUtil.isReplayRecordingEnabled(game, asked, asked.getTournament()));
    setting(preferences, "perMatch");
    // perMatch follows the match's record_replay flag alone.
    assertTrue(ReplayUtil.isReplayRecordingEnabled(game, asked, asked.getTournament()));
    assertFalse(ReplayUtil.isReplayRecordingEnabled(game, recorded, recorded.getTournament()));
    // Deciding whether to record starts no stream.
    assertNull(client());
  }

  @Test
  @Config(qualifiers = "land")
  public void replayThreadStartsOneStreamAtMostInGameOrientation() throws Exception {
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    LanravoPreferences preferences = LanravoPreferences.instance(app);
    setting(preferences, "alwaysOn");
    JsonObject settings = server.state().getAsJsonObject("replay_settings");
    preferences.updateReplaySettings(Lanravo.GSON.fromJson(settings, ReplaySettings.class));
    signIn("u1");
    Match match = Lanravo.GSON.fromJson(server.state().getAsJsonArray("matches").get(0), Match.class);
    // Held so that both starts below are queued before the replay thread runs either of them.
    CountDownLatch hold = holdReplayThread();

    // Started twice before the replay thread runs: one stream, shaped as the game is shown.
    ReplayUtil.startReplay(game, match, match.getTournament());
    // The client is set at once, before the replay thread does the work.
    RtspClient client = client();
    ReplayUtil.startReplay(game, match, match.getTournament());
    hold.countDown();
    drainReplayThread();
    assertSame(client, client());
    assertTrue(field(RtspClient.class, client, "mStreaming"));
    VideoQuality quality = field(VideoStream.class, ((Session) field(RtspClient.class, client, "mSession")).getVideoTrack(), "mQuality");
    // In landscape the long side becomes the width: 560 × 384, the portrait shape turned.
    assertEquals(560, quality.resX);
    assertEquals(384, quality.resY);
    ReplayUtil.stopReplay();

    // Stopped before the replay thread runs: no stream.
    hold = holdReplayThread();
    ReplayUtil.startReplay(game, match, match.getTournament());
    client = client();
    ReplayUtil.stopReplay();
    hold.countDown();
    drainReplayThread();
    // A stop queued ahead of the start's work keeps the client from streaming.
    assertFalse(field(RtspClient.class, client, "mStreaming"));

    // A port that is no number fails the start, not the replay thread.
    settings.addProperty("port", "rtsp");
    preferences.updateReplaySettings(Lanravo.GSON.fromJson(settings, ReplaySettings.class));
    ReplayUtil.startReplay(game, match, match.getTournament());
    drainReplayThread();
    // The failed start leaves no client, and the drain above shows the replay thread still runs
    // posts.
    assertNull(client());
  }

  /** Makes the replay thread wait until the latch is counted down. */
  private static CountDownLatch holdReplayThread() throws Exception {
    // Installs a handler on a new thread when ReplayUtil has none yet, so the test has a thread it
    // can block.
    if (field(ReplayUtil.class, null, "mHandler") == null) {
      HandlerThread thread = new HandlerThread("replays");
      thread.start();
      Field handler = ReplayUtil.class.getDeclaredField("mHandler");
      handler.setAccessible(true);
      handler.set(null, new Handler(thread.getLooper()));
    }
    CountDownLatch hold = new CountDownLatch(1);
    ((Handler) field(ReplayUtil.class, null, "mHandler")).post(() -> {
      try {
        hold.await();
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
    return hold;
  }

  /** Waits until the replay thread has run what was posted to it. */
  private void drainReplayThread() {
    AtomicBoolean ran = new AtomicBoolean();
    ((Handler) field(ReplayUtil.class, null, "mHandler")).post(() -> ran.set(true));
    waitFor(ran::get);
  }

  private static void setting(LanravoPreferences preferences, String value) {
    // Replaces the stored settings with a single replay.recording cell.
    preferences.updateSettings(Lanravo.GSON.fromJson(
        "[{\"name\": \"replay.recording\", \"value\": \"" + value + "\"}]", SettingCell[].class));
  }

  private static RtspClient client() {
    // Null when no stream has been set up, or once one has stopped.
    return field(ReplayUtil.class, null, "mClient");
  }
}
