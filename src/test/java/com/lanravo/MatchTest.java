/*
 * Plays matches end to end against the stub game server. The signed-in user u1 opens home, and a
 * match is started through LanravoModule as the JS screen would start it. The game then reports,
 * aborts or sends heartbeats through the Lanravo API. Each test checks the server's stored state
 * and received requests, what the SDK emitted to JS, and the intents that bring the game back
 * home.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.model.Match;
import com.lanravo.model.MatchInfo;
import com.lanravo.model.SettingCell;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.LanravoBaseActivity;
import com.lanravo.util.LanravoBaseNativeActivity;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import server.StubGameServer;

public class MatchTest extends GameTestBase {

  /**
   * Plain activity standing in for the game; openHome builds it and assertBackHome reads the
   * intents it started.
   */
  private Activity game;

  /** Alice (u1) is signed in; the game launches the SDK and its home screen comes up. */
  private void openHome() {
    signIn("u1");
    game = Robolectric.buildActivity(Activity.class).setup().get();
    launchHome(game);
    // Matches are started only after the SDK reports its launch requirements met.
    waitFor(() -> LanravoControlCenter.get().hasLaunchRequirements());
  }

  /** Match m1 of the server's data with the tournament flag set, started as the JS home screen does. */
  private void startMatch(String tournamentKey, boolean value) {
    JsonObject match = server.state().getAsJsonArray("matches").get(0).getAsJsonObject();
    // This edits the server's own match object in place, so flags persist between calls. For
    // example, after startMatch("cash", true), a later startMatch("synchronous", false) still
    // sends cash true.
    match.getAsJsonObject("tournament").addProperty(tournamentKey, value);
    LanravoModule.getInstance().startMatch(match.toString());
  }

  /** Runs the main looper with its clock moving until the condition holds. */
  private void waitClock(BooleanSupplier condition) {
    waitFor(() -> {
      // Each poll advances the main looper by 100 ms, so delayed posts such as the results event
      // get to run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      return condition.getAsBoolean();
    });
  }

  /** The match results sent to JS so far. */
  private List<String> results() {
    // Each emitted value is a match result JSON string, cast directly.
    return reactContext().getEmittedEvents().stream()
        .filter(e -> e.getKey().equals("DisplayMatchResults")).map(e -> (String) e.getValue())
        .collect(Collectors.toList());
  }

  /** The game is back on the home screen with the match's results to show; the match is over. */
  private void assertBackHome() {
    Intent back = shadowOf(game).getNextStartedActivity();
    assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
    // The game must start home with plow_type 123 and the finished match m1 as a parcelable.
    assertEquals(123, back.getIntExtra("plow_type", 0));
    // Match is unparcelled from the extras, so the bundle needs a class loader that knows the
    // class.
    back.setExtrasClassLoader(Match.class.getClassLoader());
    assertEquals("m1", back.<Match>getParcelableExtra("plow_match").getId());
    assertFalse(Lanravo.isMatchInProgress());
  }

  private JsonObject alice() {
    // First player entry of the first stored match, which the score and abort assertions read as
    // u1's.
    return server.state().getAsJsonArray("matches").get(0).getAsJsonObject()
        .getAsJsonArray("players").get(0).getAsJsonObject();
  }

  @Test
  public void asyncScoreIsSubmittedAndResultsShownAtHome() {
    openHome();
    startMatch("synchronous", false);
    shadowOf(Looper.getMainLooper()).idle();
    // For an async match, home finishes with RESULT_OK and the start-match flag set, so the game
    // knows to begin play.
    assertTrue(home.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
    assertTrue(shadowOf(home).getResultIntent()
        .getBooleanExtra(LanravoActivity.START_MATCH_INTENT_EXTRA, false));

    // 12.5 reaches the server as a number, and the result JSON sent to JS shows it unchanged.
    Lanravo.reportScore(game, new BigDecimal("12.5"));
    assertBackHome();
    waitClock(() -> results().size() == 1);
    assertEquals(12.5, alice().get("score").getAsDouble(), 0);
    assertTrue(results().get(0).contains("\"score\":12.5"));
  }

  @Test
  public void unfinishedGameReminderIsSetUntilTheScoreIsReported() throws Exception {
    openHome();
    startMatch("synchronous", false);
    shadowOf(Looper.getMainLooper()).idle();
    // Starting an async match schedules an alarm; firing its PendingIntent by hand posts
    // notification 7 with the unfinished-game title.
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    alarms.peekNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(7);
    assertEquals(app.getString(R.string.unfinished_game_title), reminder.extras.getString(Notification.EXTRA_TITLE));

    Lanravo.reportScore(game, BigDecimal.ONE);
    // Reporting a score cancels the pending reminder alarm.
    assertNull(alarms.peekNextScheduledAlarm());
  }

  @Test
  public void abortIsSubmittedAndResultsShownAtHome() {
    openHome();
    startMatch("synchronous", false);
    Lanravo.abortMatch(game);
    assertBackHome();
    waitClock(() -> results().size() == 1);
    // An abort is stored as aborted, with no score field.
    assertTrue(alice().get("aborted").getAsBoolean());
    assertFalse(alice().has("score"));
  }

  @Test
  public void syncScoreReturnsHomeOnceEveryPlayerReported() throws Exception {
    openHome();
    startMatch("synchronous", true);
    Lanravo.reportScore(game, new BigDecimal("7"));
    // Polls until u1's result endpoint has been hit at least twice; the game stays in the match
    // meanwhile because u2 has not reported yet.
    waitClock(() -> server.received("/v1/users/u1/matches/m1/result").size() >= 2);
    assertNull(shadowOf(game).peekNextStartedActivity());
    assertEquals(7, alice().get("score").getAsInt());

    // The other player reports from their own device.
    HttpURLConnection bob = (HttpURLConnection) new URL(
        server.url() + "/v1/users/u2/matches/m1/score").openConnection();
    // u2's score goes straight to the stub server over HTTP, outside the SDK.
    bob.setDoOutput(true);
    try (OutputStream out = bob.getOutputStream()) {
      out.write("{\"score\": 5}".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, bob.getResponseCode());
    // Only after both scores exist does the SDK send the game home.
    waitClock(() -> shadowOf(game).peekNextStartedActivity() != null);
    assertBackHome();
    // Both base activities keep their own static sync flag, and each must be cleared.
    assertFalse(field(LanravoBaseActivity.class, null, "mIsSyncMatchInProgress"));
    assertFalse(field(LanravoBaseNativeActivity.class, null, "mIsSyncMatchInProgress"));
    waitClock(() -> results().size() == 1);
  }

  private void gameSettings(String heartbeatStatus, String heartbeatSeconds) {
    // Feeds settings into preferences in the shape of a server settings array, parsed with the
    // SDK's Gson.
    LanravoPreferences.instance(app).updateSettings(Lanravo.GSON.fromJson(
        "[{\"name\":\"heartbeat.status\",\"value\":\"" + heartbeatStatus + "\"},"
        + "{\"name\":\"heartbeat.seconds\",\"value\":\"" + heartbeatSeconds + "\"}]",
        SettingCell[].class));
  }

  @Test
  public void heartbeatsFollowIntervalAndStatus() throws Exception {
    openHome();
    // ON with a 1 s interval: 1 is sent, 2 falls within the same second and is dropped, and 3,
    // after the one-second sleep, is sent.
    gameSettings("ON", "1");
    startMatch("cash", true);
    Lanravo.updatePlayersCurrentScore(game, BigDecimal.valueOf(1));
    Lanravo.updatePlayersCurrentScore(game, BigDecimal.valueOf(2));
    Thread.sleep(1000);
    Lanravo.updatePlayersCurrentScore(game, BigDecimal.valueOf(3));
    Lanravo.abortMatch(game);

    // CASH sends only for cash matches: 4 in the non-cash match is dropped, and 5 in the cash
    // match is sent.
    gameSettings("CASH", "0");
    startMatch("cash", false);
    Lanravo.updatePlayersCurrentScore(game, BigDecimal.valueOf(4));
    Lanravo.abortMatch(game);
    startMatch("cash", true);
    Lanravo.updatePlayersCurrentScore(game, BigDecimal.valueOf(5));
    Lanravo.abortMatch(game);

    // OFF sends nothing, so 6 never arrives.
    gameSettings("OFF", "0");
    startMatch("cash", true);
    Lanravo.updatePlayersCurrentScore(game, BigDecimal.valueOf(6));

    String path = "/v1/users/u1/matches/m1/players/p1/heartbeats";
    waitFor(() -> server.received(path).size() >= 3);
    // Waiting past the third heartbeat gives any unexpected fourth one time to arrive before the
    // exact check.
    Thread.sleep(300);
    List<JsonObject> sent = server.received(path).stream().map(StubGameServer.Received::json)
        .collect(Collectors.toList());
    // Sorted, because heartbeats are sent asynchronously and may arrive out of order.
    assertEquals(Arrays.asList(1, 3, 5), sent.stream().map(h -> h.get("score").getAsInt()).sorted()
        .collect(Collectors.toList()));
    assertTrue(sent.get(0).has("reported_at"));
  }

  @Test
  public void gameReadsTheMatchAndSendsPublisherMetadata() throws Exception {
    // Before anyone is signed in, the display name is empty rather than null.
    assertEquals("", Lanravo.currentUserDisplayName(Robolectric.buildActivity(Activity.class).setup().get()));
    openHome();
    startMatch("cash", true);
    MatchInfo info = Lanravo.getMatchInfo(game);
    assertEquals("m1", info.matchId);
    assertEquals("t1", info.tournamentId);
    assertEquals("Duel", info.tournamentName);
    assertTrue(info.isCash);
    assertEquals(2, info.players.size());
    assertEquals(Collections.singletonMap("time_limit", "60"), Lanravo.getMatchRules());
    assertEquals("p1", Lanravo.player(game).getId());
    assertEquals("alice", Lanravo.currentUserDisplayName(game));
    assertEquals("u1", Lanravo.getPlayerDetails(game).id);
    assertEquals("alice", Lanravo.getPlayerDetails(game).displayName);

    // Restarting m1 must replay the same two longs from getRandom.
    long first = Lanravo.getRandom().nextLong();
    long second = Lanravo.getRandom().nextLong();
    startMatch("cash", true);
    assertEquals(first, Lanravo.getRandom().nextLong());
    assertEquals(second, Lanravo.getRandom().nextLong());

    HashMap<Object, Object> few = new HashMap<>();
    few.put("level", "3");
    few.put("lives", 2);
    few.put(7, "seven");
    // Only String-to-String pairs are kept: the Integer value and the Integer key are dropped,
    // leaving {"level":"3"}.
    Lanravo.addMetadataForMatchInProgress(few, false);
    HashMap<String, String> many = new HashMap<>();
    for (int i = 0; i < 12; i++) {
      many.put("key" + i, "value" + i);
    }
    // Twelve pairs are capped at ten attributes.
    Lanravo.addMetadataForMatchInProgress(many, false);
    // Values parsed from Unity JSON become strings, so coins 40 is sent as "40".
    Lanravo.addMetadataForUnityMatchInProgress("{\"skin\": \"red\", \"coins\": 40}", false);
    try {
      // Invalid JSON throws JSONException and tracks nothing, so exactly three events are
      // expected.
      Lanravo.addMetadataForUnityMatchInProgress("{not json", false);
      fail("invalid JSON was accepted");
    } catch (JSONException expected) {
      // nothing is tracked
    }
    waitFor(() -> metadataEvents().size() == 3);
    // The three events carry 1, 10 and 2 attributes, so the attribute count identifies which call
    // produced each event.
    Map<Integer, String> attributesBySize = new HashMap<>();
    for (JsonObject event : metadataEvents()) {
      JsonObject attributes = event.getAsJsonObject("attributes");
      attributesBySize.put(attributes.size(), attributes.toString());
    }
    assertEquals("{\"level\":\"3\"}", attributesBySize.get(1));
    assertTrue(attributesBySize.containsKey(10));
    assertTrue(attributesBySize.get(2), attributesBySize.get(2).contains("\"coins\":\"40\""));

    Lanravo.abortMatch(game);
    startMatch("cash", false);
    // The cash flag of the newly started match replaces the one from before.
    assertFalse(Lanravo.getMatchInfo(game).isCash);
  }

  private List<JsonObject> metadataEvents() {
    List<JsonObject> events = new ArrayList<>();
    for (JsonElement event : server.state().getAsJsonArray("events")) {
      // Keeps only the publisher analytics events out of everything the server logged.
      if (event.getAsJsonObject().get("name").getAsString().equals(Lanravo.SKZ_PUBLISHER_ANALYTICS_EVENT)) {
        events.add(event.getAsJsonObject());
      }
    }
    return events;
  }
}
