package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.lanravo.storage.LanravoPreferences;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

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
    for (String entry : STATICS) {
      String[] parts = entry.split("#");
      Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
      field.setAccessible(true);
      field.set(null, null);
    }
    app = RuntimeEnvironment.getApplication();
    ApplicationInfo info = shadowOf(app.getPackageManager())
        .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
    if (info.metaData == null) {
      info.metaData = new Bundle();
    }
    info.metaData.putInt("lanravo_game_id", 77);
    server = StubGameServer.start(0);
    LanravoPreferences.instance(app).setServerUrl(server.url());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Runs the main looper until the condition holds (HTTP answers arrive on other threads). */
  protected void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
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
