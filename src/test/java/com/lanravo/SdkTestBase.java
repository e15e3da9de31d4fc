/*
 * Gives every SDK test a fresh host: before each test it wipes the SDK's static singletons by
 * reflection, puts a game id into the Robolectric application's meta-data, starts a stub game
 * server and points the SDK's server setting at it. Subclasses then call signIn to copy a user's
 * grant and profile from the server's state into storage. They call serve to restart the server on
 * altered data, and waitFor to run the main looper while HTTP replies come back on other threads.
 * The server is stopped after each test, so a test that replaces it must leave the field pointing
 * at the live one.
 */
package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubGameServer;

/**
 * Hosts the SDK as a game would: the game's meta-data (game id), the server setting pointed at the
 * stub game server, and a fresh start of the SDK's static state for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

  /** Static holders of the previous test's application or match, cleared before each test. */
  private static final String[] STATICS = {
      "com.lanravo.LanravoApplicationDelegate#sComponent",
      "com.lanravo.LanravoApplicationDelegate#sContext",
      "com.lanravo.LanravoApplicationDelegate#sOkHttpClient",
      "com.lanravo.LanravoControlCenter#mControlCenter",
      "com.lanravo.Lanravo#mMatchInfo",
      "com.lanravo.Lanravo#heartbeatPreferences",
      "com.lanravo.storage.LanravoPreferences#sInstance",
      "com.lanravo.storage.LanravoUserPreferences#sInstance",
      "com.lanravo.db.LanravoDBHelper#sInstance",
      "com.lanravo.util.LoginUtil#sInstance",
      "com.lanravo.sso.AccountAuthController#sInstance",
      "com.lanravo.react.modules.LanravoModule#sInstance",
      "com.lanravo.util.SyncOverlayView#sInstance",
      "com.lanravo.activity.home.HomeActivity#sReactInstanceManager",
      "com.lanravo.activity.home.HomeActivity#sHomeActivity",
      "com.lanravo.context.LanravoContext#sCurrentMatch",
      "com.lanravo.context.LanravoContext#sCurrentTournament",
      "com.lanravo.context.LanravoContext#sReplayResultData",
      "com.lanravo.mopub.mobileads.AdProviderMoPub#mInterstitial",
      "com.lanravo.activity.home.HomeActivityControllerImpl#sChatRoom",
      "com.lanravo.fragment.dialog.ProgressModalDialog#sShowing",
      "com.lanravo.util.ReplayUtil#mClient",
      "com.lanravo.util.ReplayUtil#mHandler",
  };

  protected Application app;
  protected StubGameServer server;

  @Before
  public void hostSdk() throws Exception {
    // Each entry has the form "class#field" and must name a static field of a reference type,
    // because Field.set(null, null) throws on an instance or primitive field. A missing class or
    // field fails the whole setup. Clearing runs first so the preferences calls below build new
    // instances on this test's application.
    for (String entry : STATICS) {
      String[] parts = entry.split("#");
      Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
      field.setAccessible(true);
      field.set(null, null);
    }
    app = RuntimeEnvironment.getApplication();
    ApplicationInfo info = shadowOf(app.getPackageManager())
        .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
    // When the manifest has no meta-data the Bundle is null, so one is created before the game id
    // is put into it.
    if (info.metaData == null) {
      info.metaData = new Bundle();
    }
    info.metaData.putInt("lanravo_game_id", 77);
    server = StubGameServer.start(0);
    // This runs after the statics are cleared, so the server URL lands in the fresh preferences
    // instance and not in one left over from an earlier test.
    LanravoPreferences.instance(app).setServerUrl(server.url());
  }

  /** Stores the user's grant and the user as a sign-in leaves them. */
  protected void signIn(String userId) {
    // The loop stores the grant whose user_id matches. With no match no grant is stored, and with
    // several matches the last one wins. The user is stored either way.
    for (JsonElement grant : server.state().getAsJsonArray("grants")) {
      if (grant.getAsJsonObject().get("user_id").getAsString().equals(userId)) {
        LanravoPreferences.instance(app).setGrant(Lanravo.GSON.fromJson(grant, OAuthApi.Grant.class));
      }
    }
    LanravoUserPreferences.instance(app).updateUser(Lanravo.GSON.fromJson(server.user(userId), User.class));
  }

  /** Restarts the stub server with its data file changed by change. */
  protected void serve(Consumer<JsonObject> change) throws Exception {
    // The data is always read from the default data file, so changes made by an earlier serve call
    // in the same test are not kept.
    JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
        Paths.get(StubGameServer.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
    change.accept(data);
    Path file = Files.createTempFile("game-server", ".json");
    Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
    // The old server is stopped before the new one starts. The URL is set again because the new
    // server may answer at a different address.
    server.stop();
    server = StubGameServer.start(0, file);
    LanravoPreferences.instance(app).setServerUrl(server.url());
  }

  /** The context of the SDK's React instance, once HomeActivity made it. */
  protected static ReactContext reactContext() {
    // The manager is read by reflection from the static field HomeActivity fills. It is null until
    // an activity has built it, and its current context may still be null while it starts.
    ReactInstanceManager manager = field(HomeActivity.class, null, "sReactInstanceManager");
    return manager != null ? manager.getCurrentReactContext() : null;
  }

  /** Reads a field the code keeps to itself (or a stand-in's state). */
  @SuppressWarnings("unchecked")
  protected static <T> T field(Class<?> type, Object owner, String name) {
    try {
      // getDeclaredField searches only the given class, not its superclasses; pass a null owner
      // for static fields. Any reflection failure becomes an AssertionError, so the test fails at
      // this call.
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return (T) field.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Runs the main looper until the condition holds (HTTP answers arrive on other threads). */
  protected void waitFor(BooleanSupplier condition) {
    // The deadline is 10 seconds after the first call.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      // Idling first lets tasks that background replies posted to the main looper run before the
      // condition is checked. A condition that already holds returns on the first pass.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      // The condition is checked before the deadline, so a result that arrives on the last pass
      // still counts.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in 10 s");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
