package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.lanravo.GameTestBase;
import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.rtsp.RtspClient;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.VideoStream;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.StubGameServer;

public class ReplayUtilTest extends GameTestBase {

  /** A game that streams its replay when the SDK hands it a match to record. */
  public static class Game extends LanravoActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (data != null && data.getBooleanExtra(RECORD_REPLAY_INTENT_EXTRA, false)) {
        ReplayUtil.startReplay(this, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());
      }
    }
  }

  @Test
  public void recordedMatchStreamsUntilScoreIsReported() throws Exception {
    Path data = Files.createTempFile("game-server", ".json");
    String text = new String(Files.readAllBytes(Paths.get(StubGameServer.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8);
    Files.write(data, text.replace("\"alwaysOff\"", "\"perMatch\"").getBytes(StandardCharsets.UTF_8));
    server.stop();
    server = StubGameServer.start(0, data);
    LanravoPreferences.instance(app).setServerUrl(server.url());
    signIn("u1");
    Game game = Robolectric.buildActivity(Game.class).setup().get();
    launchHome(game);
    waitFor(() -> LanravoPreferences.instance(app).getReplaySettings() != null);

    JsonObject match = server.state().getAsJsonArray("matches").get(0).getAsJsonObject();
    match.addProperty("record_replay", true);
    LanravoModule.getInstance().startMatch(match.toString());
    waitFor(home::isFinishing);
    Intent result = shadowOf(home).getResultIntent();
    assertTrue(result.getBooleanExtra(LanravoActivity.RECORD_REPLAY_INTENT_EXTRA, false));
    shadowOf(game).receiveResult(homeIntent, Activity.RESULT_OK, result);

    waitFor(() -> client() != null);
    RtspClient client = client();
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
    assertEquals(30, quality.framerate);
    assertEquals(1000000, quality.bitrate);

    // A running stream is not started twice.
    ReplayUtil.startReplay(game, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());
    shadowOf(game.getMainLooper()).idle();
    assertSame(client, client());

    Lanravo.reportScore(game, BigDecimal.TEN);
    waitFor(() -> client() == null);
    assertFalse(field(RtspClient.class, client, "mStreaming"));
  }

  @Test
  public void recordingFollowsSettingAndMatch() {
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    LanravoPreferences preferences = LanravoPreferences.instance(app);
    Match recorded = Lanravo.GSON.fromJson(
        server.state().getAsJsonArray("matches").get(0).getAsJsonObject(), Match.class);
    JsonObject json = server.state().getAsJsonArray("matches").get(0).getAsJsonObject();
    json.addProperty("record_replay", true);
    Match asked = Lanravo.GSON.fromJson(json, Match.class);

    setting(preferences, "alwaysOn");
    assertFalse("no replay settings", ReplayUtil.isReplayRecordingEnabled(game, asked, asked.getTournament()));
    preferences.updateReplaySettings(Lanravo.GSON.fromJson(server.state().get("replay_settings"), ReplaySettings.class));
    assertTrue(ReplayUtil.isReplayRecordingEnabled(game, recorded, recorded.getTournament()));
    assertFalse("no tournament", ReplayUtil.isReplayRecordingEnabled(game, asked, null));
    setting(preferences, "alwaysOff");
    assertFalse(ReplayUtil.isReplayRecordingEnabled(game, asked, asked.getTournament()));
    setting(preferences, "perMatch");
    assertTrue(ReplayUtil.isReplayRecordingEnabled(game, asked, asked.getTournament()));
    assertFalse(ReplayUtil.isReplayRecordingEnabled(game, recorded, recorded.getTournament()));
    assertNull(client());
  }

  private static void setting(LanravoPreferences preferences, String value) {
    preferences.updateSettings(Lanravo.GSON.fromJson(
        "[{\"name\": \"replay.recording\", \"value\": \"" + value + "\"}]", SettingCell[].class));
  }

  private static RtspClient client() {
    return field(ReplayUtil.class, null, "mClient");
  }
}
