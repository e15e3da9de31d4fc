/*
 * Runs the SDK start end to end in a JVM test. It sets the game id in the app's manifest
 * meta-data, starts a stub server, and launches the example game with that server's URL. It then
 * taps the welcome screen's guest button and follows the player through to the home screen.
 * waitFor pumps the main looper between checks so posted work and callbacks can run. report prints
 * what the server and JS received and returns a count, so the second report prints only new
 * requests; the stub server is stopped in finally whatever fails.
 */
package com.lanravo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import android.app.Activity;

import com.facebook.react.bridge.ReactContext;
import com.lanravo.R;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubGameServer;

/**
 * The start: Robolectric hosts Android, the stub game server answers on 127.0.0.1, and the
 * example game launches the SDK. Prints the screen that opened and what went to the server and JS.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

  @Test
  public void launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The game's manifest meta-data.
    ApplicationInfo info = shadowOf(app.getPackageManager())
        .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
    // Keeps any meta-data already present and only adds the game id, creating the bundle when the
    // package has none.
    info.metaData = info.metaData != null ? info.metaData : new Bundle();
    info.metaData.putInt("lanravo_game_id", 77);

    StubGameServer server = StubGameServer.start(0);
    try {
      Intent intent = new Intent(app, ExampleGameActivity.class)
          .putExtra(ExampleGameActivity.EXTRA_SERVER_URL, server.url());
      ExampleGameActivity game =
          Robolectric.buildActivity(ExampleGameActivity.class, intent).setup().get();
      // Both must hold: stored settings mean the settings request completed, and a started
      // activity means the SDK chose its first screen.
      waitFor(() -> !LanravoPreferences.instance(app).getSettings().isEmpty()
          && shadowOf(game).peekNextStartedActivity() != null);
      Intent welcome = shadowOf(game).getNextStartedActivity();
      System.out.println("Screen opened: " + welcome.getComponent().getClassName());
      System.out.println("Game settings fetched:");
      for (Map.Entry<String, String> setting
          : LanravoPreferences.instance(app).getSettings().entrySet()) {
        System.out.println("  " + setting.getKey() + " = " + setting.getValue());
      }
      // The returned count becomes the offset of the second report; for example, with three
      // requests now, the second report starts at index 3. JS events are printed in full both
      // times.
      int sent = report(server, 0);

      // The player enters as a guest; Android starts the screen the SDK asks for.
      System.out.println("The player taps the guest button.");
      // The welcome screen is built from the very intent the game started, so it sees the same
      // extras.
      Activity welcomeScreen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
      welcomeScreen.findViewById(R.id.welcome_guest_button).performClick();
      waitFor(() -> shadowOf(welcomeScreen).peekNextStartedActivity() != null);
      Intent home = shadowOf(welcomeScreen).getNextStartedActivity();
      Robolectric.buildActivity(HomeActivity.class, home).setup();
      // The grant's user id is set by the guest sign-in, so this waits for the profile request of
      // exactly that user.
      waitFor(() -> !server.received("/v1/users/" + LanravoPreferences.instance(app).getGrant().userId
          + "/profile").isEmpty());
      System.out.println("Screen opened: " + home.getComponent().getClassName());
      report(server, sent);
    } finally {
      server.stop();
    }
  }

  private static int report(StubGameServer server, int from) {
    System.out.println("Sent to the server:");
    List<StubGameServer.Received> received = server.received();
    for (StubGameServer.Received request : received.subList(from, received.size())) {
      System.out.println("  " + request);
    }
    System.out.println("Events sent to JS:");
    for (Map.Entry<String, Object> event : ReactContext.emittedEvents()) {
      System.out.println("  " + event.getKey() + " " + event.getValue());
    }
    return received.size();
  }

  /**
   * Ends when the condition holds or after 10 seconds; it does not fail on timeout, so callers
   * then read whatever state exists.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    // Idling the main looper runs queued main-thread work, and the sleep gives background requests
    // time between checks.
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }
}
