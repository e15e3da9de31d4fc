/*
 * Runs the launch path from a bare game activity and checks which screen the SDK starts. Depending
 * on the stored grant and user it opens WelcomeActivity or HomeActivity. WelcomeActivity carries
 * startup errors when the game id is missing, RootedDeviceDetected opens against the live server,
 * and an app-disabled fragment appears when settings cannot be fetched. Further tests check how
 * Unity environment names choose the API URL, and that push tokens reach the stub server only once
 * a user is stored.
 */
package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.GameSetting;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends GameTestBase {

  /**
   * Each test sets this before calling launch(), which reads it.
   */
  private Activity game;

  /** The game launches the SDK; returns the screen the SDK opened. */
  private Intent launch() {
    // Waiting on peek leaves the intent queued until it exists; get then removes it, so a second
    // launch() in the same test reads the next intent.
    Lanravo.launch(game);
    waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
    return shadowOf(game).getNextStartedActivity();
  }

  private Intent launchNewGame() {
    game = Robolectric.buildActivity(Activity.class).setup().get();
    return launch();
  }

  private static void assertOpens(Class<?> screen, Intent intent) {
    assertEquals(screen.getName(), intent.getComponent().getClassName());
  }

  private static int closedPort() throws IOException {
    // Port 0 lets the system pick a free port, and the socket closes when the try block ends, so
    // the returned port has no listener and connections to it are refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test
  public void firstLaunchOpensWelcomeAndGuestEntersHome() {
    Intent intent = launchNewGame();
    assertOpens(WelcomeActivity.class, intent);
    assertFalse(intent.hasExtra(WelcomeActivity.STARTUP_ERRORS));

    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    welcome.findViewById(R.id.welcome_guest_button).performClick();
    waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
    Intent home = shadowOf(welcome).getNextStartedActivity();
    assertOpens(HomeActivity.class, home);
    // FLAG_ACTIVITY_FORWARD_RESULT passes Home's result back to the game that started Welcome,
    // which then finishes.
    assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
    assertTrue(welcome.isFinishing());
    // The guest account exists both on the stub server and locally, with the same username.
    String guestId = LanravoPreferences.instance(app).getCurrentUserId();
    assertNotNull(server.user(guestId));
    assertEquals(server.user(guestId).get("username").getAsString(),
        LanravoUserPreferences.instance(app).getUser().getUsername());
  }

  @Test
  public void storedGrantAndUserOpenHomeAndNoGrantOpensWelcome() {
    signIn("u1");
    Intent intent = launchNewGame();
    assertOpens(HomeActivity.class, intent);
    assertTrue(intent.getBooleanExtra("SHOULD_CHECK_WELCOME_BACK", false));

    // Dropping only the grant, with the user still stored, is enough to send the next launch to
    // Welcome.
    LanravoPreferences.instance(app).setGrant(null);
    assertOpens(WelcomeActivity.class, launch());
  }

  @Test
  public void startupErrorsReachWelcomeUntilUnityGivesTheGameId() {
    // Removing the game id from the manifest metadata makes the launch collect a startup error.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData.remove("lanravo_game_id");
    Intent intent = launchNewGame();
    assertOpens(WelcomeActivity.class, intent);
    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    String message = ((TextView) welcome.findViewById(R.id.welcome_message)).getText().toString();
    assertTrue(message, message.contains(app.getString(R.string.skz_error_game_id_missing)));
    // While a startup error is present the guest button is hidden, so the user cannot go on.
    assertEquals(View.GONE, welcome.findViewById(R.id.welcome_guest_button).getVisibility());

    // Unity can supply the id and the environment at run time; the next launch then has no errors,
    // and both values are stored, with the id parsed to a long.
    Lanravo.setUnityGameId(game, "42");
    Lanravo.setUnityGameEnvironment(game, "Sandbox");
    assertFalse(launch().hasExtra(WelcomeActivity.STARTUP_ERRORS));
    assertEquals(42L, LanravoPreferences.instance(app).getGameId());
    assertEquals("Sandbox", LanravoPreferences.instance(app).getEnvironmentName());
  }

  @Test
  public void unityEnvironmentChoosesTheServerWhenNoneIsStored() {
    game = Robolectric.buildActivity(Activity.class).setup().get();
    LanravoPreferences preferences = LanravoPreferences.instance(app);
    // Once the stored URL is cleared, the environment name chooses it, and Production maps to
    // LIVE_URL.
    preferences.setServerUrl(null);
    Lanravo.setUnityGameEnvironment(game, "Production");
    assertEquals(LanravoPreferences.LIVE_URL, preferences.getApiUrl());
    // With lanravo_production set in the manifest metadata, Sandbox still maps to SANDBOX_URL.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData.putBoolean("lanravo_production", true);
    Lanravo.setUnityGameEnvironment(game, "Sandbox");
    assertEquals(LanravoPreferences.SANDBOX_URL, preferences.getApiUrl());
  }

  @Test
  public void rootedDeviceIsBlockedOnlyAgainstTheLiveServer() throws IOException {
    PackageInfo rootApp = new PackageInfo();
    rootApp.packageName = "eu.chainfire.supersu";
    // Installing this package is what makes launches against the live server open
    // RootedDeviceDetected.
    shadowOf(app.getPackageManager()).installPackage(rootApp);
    // Requests to other hosts than the stub server go to a closed local port.
    int port = closedPort();
    ProxySelector previous = ProxySelector.getDefault();
    ProxySelector.setDefault(new ProxySelector() {
      @Override
      public List<Proxy> select(URI uri) {
        return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
            : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
      }

      @Override
      public void connectFailed(URI uri, SocketAddress address, IOException e) {
      }
    });
    try {
      // With the server URL the test starts with, the rooted device still gets Welcome.
      assertOpens(WelcomeActivity.class, launchNewGame());
      LanravoPreferences.instance(app).setServerUrl(null);
      // Clearing the URL and choosing Production selects LIVE_URL, as the environment test shows,
      // so the launch is blocked; setting LIVE_URL directly blocks it too.
      Lanravo.setUnityGameEnvironment(game, "Production");
      assertOpens(RootedDeviceDetected.class, launchNewGame());
      LanravoPreferences.instance(app).setServerUrl(LanravoPreferences.LIVE_URL);
      assertOpens(RootedDeviceDetected.class, launchNewGame());
    } finally {
      // Restored in finally so the global selector does not leak into other tests.
      ProxySelector.setDefault(previous);
    }
  }

  @Test
  public void failedSettingsFetchDisablesAppUntilRetrySucceeds() throws IOException {
    // Settings requests now go to a port with no listener, so the settings fetch fails.
    LanravoPreferences.instance(app).setServerUrl("http://127.0.0.1:" + closedPort());
    // An AppCompatActivity is needed because the disabled screen is a support fragment found
    // through its fragment manager.
    AppCompatActivity appCompatGame = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    game = appCompatGame;
    assertOpens(WelcomeActivity.class, launch());
    waitFor(() -> appCompatGame.getSupportFragmentManager()
        .findFragmentByTag("AppDisabledFragment_SettingsFailed") != null);
    // After 1.5 s of main-looper time the progress dialog must be gone while the disabled fragment
    // stays.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertNull(appCompatGame.getSupportFragmentManager().findFragmentByTag("ProgressModalDialog"));
    assertFalse(LanravoControlCenter.get().hasLaunchRequirements());

    // Pointing back at the stub server before the retry click lets the retried fetch succeed,
    // after which the stored heartbeat status is ON.
    LanravoPreferences.instance(app).setServerUrl(server.url());
    Fragment disabled = appCompatGame.getSupportFragmentManager()
        .findFragmentByTag("AppDisabledFragment_SettingsFailed");
    disabled.getView().findViewById(R.id.app_disabled_retry).performClick();
    waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
    assertOpens(WelcomeActivity.class, shadowOf(game).getNextStartedActivity());
    assertTrue(game.isFinishing());
    assertTrue(LanravoControlCenter.get().hasLaunchRequirements());
    assertEquals("ON", LanravoPreferences.instance(app).getSetting(GameSetting.HEARTBEAT_STATUS));
  }

  @Test
  public void pushTokenIsRegisteredForTheStoredUser() {
    game = Robolectric.buildActivity(Activity.class).setup().get();
    // Registered before any user is stored; the single request asserted below shows this token was
    // never sent.
    Lanravo.registerPushToken(game, "before-sign-in");
    signIn("u1");
    Lanravo.registerPushToken(game, "token-1");
    waitFor(() -> !server.received("/v1/users/u1/push_tokens").isEmpty());
    // Everything received under /v1/users/ must be just the one token-1 request.
    List<server.StubGameServer.Received> sent = server.received("/v1/users/");
    assertEquals(1, sent.size());
    assertEquals("token-1", sent.get(0).json().get("token").getAsString());
    assertEquals("android", sent.get(0).json().get("platform").getAsString());
  }
}
