/*
 * Exercises HomeActivity and its React module against the stub server: the setup done on creation,
 * the events emitted to JavaScript, and the platform features the module reaches through the
 * activity. Most tests open home, trigger a module call or a preference change, and run the main
 * looper. They then check emitted events, fragments, notifications, started intents or requests
 * the server received. Recording n = emitted().size() before a step lets since(n) compare only the
 * events that step caused. The nested contacts provider serves fixed rows so contact fetching can
 * be checked with the permission granted and denied.
 */
package com.lanravo.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.R;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.SettingCell;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class HomeActivityTest extends HomeTestBase {

  @Test
  public void creationSetsUpHome() {
    open(launchIntent().putExtra("USER_DID_LOGIN", true));
    // On creation the login extra is consumed and removed from the intent, and the first-time flow
    // is marked as seen.
    assertFalse(home.getIntent().hasExtra("USER_DID_LOGIN"));
    assertTrue(LanravoUserPreferences.instance(app).hasSeenFTUE());
    LanravoPreferences prefs = LanravoPreferences.instance(app);
    // Creation starts a check-in, a replay-settings fetch and a settings fetch, and all three must
    // land before the values below are read.
    waitFor(() -> !server.received("/v1/users/u1/checkins").isEmpty()
        && prefs.getReplaySettings() != null && !prefs.getSettings().isEmpty());
    // These values come from the stub server's default data: a frame rate of 30 and a heartbeat of
    // "5".
    assertEquals(30, prefs.getReplaySettings().getFrameRate());
    assertEquals("5", prefs.getSettings().get("heartbeat.seconds"));

    View menu = home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    // The replay beta item stays hidden until its preference is set. It is checked again when the
    // drawer opens, so it turns visible only after openDrawer and an idle.
    assertEquals(View.GONE, menu.findViewById(R.id.menu_replay_beta).getVisibility());
    prefs.setReplayBetaEnabled(true);
    ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END, false);
    idle();
    assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_replay_beta).getVisibility());

    // Emptying the stored settings and then resuming refetches them: one request at creation plus
    // one on resume makes 2.
    prefs.updateSettings(new SettingCell[0]);
    controller.pause().resume();
    waitFor(() -> "5".equals(prefs.getSettings().get("heartbeat.seconds")));
    assertEquals(2, server.received("/v1/settings").size());
  }

  @Test
  public void welcomeBackShownOnceAndNotOverPlowReward() throws Exception {
    open();
    // The first open emits only DisplayWelcomeBack with the user id. A second open emits no
    // welcome back.
    assertEquals("[DisplayWelcomeBack={userId=u1}]", since(0).toString());
    open();
    assertFalse(since(1).toString().contains("DisplayWelcomeBack"));

    // After the welcome-back record is reset, a launch with a plow_type extra still suppresses it.
    // That launch suspends the home screen state instead, while home stays mounted.
    resetWelcomeBack();
    int n = emitted().size();
    open(launchIntent().putExtra("plow_type", 123));
    assertFalse(since(n).toString().contains("DisplayWelcomeBack"));
    assertTrue(since(n).contains("SuspendHomeScreenState=true"));
    assertTrue(home.isHomeScreenMounted());
  }

  @Test
  public void saveAccountFlowShownWhenForced() throws Exception {
    // With account.forceSave served, the flow is shown once per open. A pause and resume while its
    // screen is up adds no second DisplaySaveAccountFlow, but a fresh open does.
    serveSetting("account.forceSave", "true");
    open();
    waitFor(() -> LanravoPreferences.instance(app).shouldForceSaveAccount());
    controller.pause().resume();
    // Exactly one flow event is expected across the first open and one resume.
    assertEquals(1, since(0).stream().filter(e -> e.startsWith("DisplaySaveAccountFlow=")).count());
    assertTrue(LanravoPreferences.instance(app).onSaveAccountScreen());
    for (Map.Entry<String, Object> event : emitted()) {
      if (event.getKey().equals("DisplaySaveAccountFlow")) {
        Map<?, ?> flow = ((ReadableMap) event.getValue()).toHashMap();
        // The flow's payload carries a date-of-birth rule with a minimum age of 18.
        assertEquals(18, ((Map<?, ?>) flow.get("dateOfBirthOptions")).get("minimumAge"));
      }
    }

    int n = emitted().size();
    controller.pause().resume();
    assertFalse(since(n).toString().contains("DisplaySaveAccountFlow"));
    open();
    assertTrue(since(n).toString().contains("DisplaySaveAccountFlow"));
  }

  @Test
  public void badgesFollowPreferences() {
    // This resolves the package's launcher intent to an activity. The badge broadcast checked at
    // the end is sent when the activity pauses.
    ResolveInfo launcher = new ResolveInfo();
    launcher.activityInfo = new ActivityInfo();
    launcher.activityInfo.packageName = app.getPackageName();
    launcher.activityInfo.name = "GameActivity";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);
    open();
    View menu = home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    TextView trophies = menu.findViewById(R.id.achievements_badge_text);
    TextView help = menu.findViewById(R.id.help_badge_text);
    // The drawer's user fetch stores the user's count; it must not land after the counts below.
    waitFor(() -> !server.received("/v1/users/u1/profile").isEmpty());
    SharedPreferences prefs = app.getSharedPreferences("lanravo_user_preferences", 0);
    // The counts are written straight into the user preferences file, and the drawer picks up the
    // change after an idle. Twelve trophies show as "9+", while 3 unread help messages show as
    // "3".
    prefs.edit().putInt("trophiesAwardedAmountSKZ", 12).putInt("unreadSupportMessagesCountSKZ", 3).commit();
    idle();
    assertEquals("9+", trophies.getText().toString());
    assertEquals(View.VISIBLE, trophies.getVisibility());
    assertEquals("3", help.getText().toString());
    prefs.edit().putInt("trophiesAwardedAmountSKZ", 0).commit();
    idle();
    // A count of 0 hides the trophy badge but keeps its space: the badge is INVISIBLE rather than
    // GONE.
    assertEquals(View.INVISIBLE, trophies.getVisibility());

    prefs.edit().putInt("trophiesAwardedAmountSKZ", 4).commit();
    controller.pause();
    List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    Intent badge = broadcasts.get(broadcasts.size() - 1);
    assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
    // The last broadcast sent on pause carries a badge_count of 1 + 4, where 4 is the trophy count
    // written just above.
    assertEquals(1 + 4, badge.getIntExtra("badge_count", -1));
  }

  @Test
  public void localNotificationLeadsToPlay() {
    open();
    // The module posts notification id 0 on a channel that must exist. A tap is simulated by
    // delivering the content intent's saved intent as a new intent, and it emits only
    // switchToTab=PLAY.
    LanravoModule.getInstance().sendLocalNotification("Match ready", "Your opponent joined");
    idle();
    NotificationManager manager = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getNotification(0);
    assertEquals("Match ready", notification.extras.getString(Notification.EXTRA_TITLE));
    assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    int n = emitted().size();
    controller.newIntent(tap);
    assertEquals("[switchToTab=PLAY]", since(n).toString());
  }

  @Test
  public void screenRecordingPermissionResult() throws Exception {
    open();
    ShadowActivity shadow = shadowOf(home);
    for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
      // checkScreenRecordPermission runs on its own thread because it blocks until the activity
      // result arrives. The loop tries a cancel first, then an OK.
      Thread asking = new Thread(LanravoModule.getInstance()::checkScreenRecordPermission);
      asking.start();
      waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
      ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
      // Request code 17 is used to start the prompt, and receiveResult routes the answer back
      // under the same code.
      assertEquals(17, prompt.requestCode);
      Intent data = new Intent("projection");
      shadow.receiveResult(prompt.intent, result, data);
      asking.join(5000);
      assertFalse(asking.isAlive());
      // Only an OK result stores the returned intent as replay result data; a cancel leaves it
      // null.
      assertSame(result == Activity.RESULT_OK ? data : null, LanravoContext.getReplayResultData());
    }
    // With result data already stored, a further check starts no prompt and returns on the calling
    // thread without blocking.
    LanravoModule.getInstance().checkScreenRecordPermission();
    assertNull(shadow.peekNextStartedActivityForResult());
  }

  @Test
  public void shareAttachesScreenshotOrFile() throws Exception {
    open();
    // With the screenshot flag set and no file, the started chooser wraps an intent that streams a
    // screenshot through the file provider.
    LanravoModule.getInstance().presentShareView("Subject", "Text", null, null, true);
    idle();
    Intent shared = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Subject", shared.getStringExtra(Intent.EXTRA_SUBJECT));
    Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.lanravo.com.lanravo.fileprovider", stream.getAuthority());
    // The URI path, minus its leading slash, is resolved against the cache directory, and the file
    // there must be non-empty.
    File shot = new File(app.getCacheDir(), stream.getPath().substring(1));
    assertTrue(shot.getPath(), shot.length() > 0);

    File file = new File(new File(app.getCacheDir(), "lanravo_images"), "replay.png");
    assertTrue(file.createNewFile());
    LanravoModule.getInstance().presentShareView("Subject", "Text", null, "file://" + file.getPath(), false);
    idle();
    shared = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("content://com.lanravo.com.lanravo.fileprovider/lanravo_images/replay.png",
        shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());
  }

  @Test
  public void interstitialLoadedOrFailed() {
    open();
    Object[] answer = new Object[1];
    LanravoModule.getInstance().showInterstitialForAdUnit("stub-interstitial-unit", args -> answer[0] = args[0]);
    // Running just the first queued task and committing pending transactions leaves the progress
    // dialog in place. The full idle below lets the load finish and removes it.
    shadowOf(Looper.getMainLooper()).runOneTask();
    home.getSupportFragmentManager().executePendingTransactions();
    assertNotNull(home.getSupportFragmentManager().findFragmentByTag("ProgressModalDialog"));
    idle();
    assertNull(home.getSupportFragmentManager().findFragmentByTag("ProgressModalDialog"));
    // After the load the ad-ready flag is false and a dialog is showing. Dismissing it reports
    // true to the callback and clears the interstitial.
    assertFalse(AdProviderMoPub.readyToDisplayAds);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    ShadowDialog.getLatestDialog().dismiss();
    idle();
    assertEquals(true, answer[0]);
    assertNull(AdProviderMoPub.mInterstitial);

    // An empty ad unit reports false to the callback and leaves neither an interstitial nor a
    // progress dialog.
    LanravoModule.getInstance().showInterstitialForAdUnit("", args -> answer[0] = args[0]);
    idle();
    assertEquals(false, answer[0]);
    assertNull(AdProviderMoPub.mInterstitial);
    assertNull(home.getSupportFragmentManager().findFragmentByTag("ProgressModalDialog"));
  }

  /** Phones of raw contacts 11 and 12 and the email of 12 belong to contact 7; contact 8 has none. */
  public static class Contacts extends ContentProvider {
    @Override
    public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
      // Rows are chosen by URI path. Phones and emails are keyed by raw contact id, raw contacts
      // map to contact ids, and any other path gives contacts with display names. Each row holds
      // two values, so MatrixCursor requires the query to ask for exactly two columns.
      MatrixCursor cursor = new MatrixCursor(columns);
      Object[][] rows = uri.getPath().equals("/data/phones") ? new Object[][] {{11, "555-1"}, {12, "555-2"}}
          : uri.getPath().equals("/data/emails") ? new Object[][] {{12, "ann@example.com"}}
          : uri.getPath().equals("/raw_contacts") ? new Object[][] {{11, 7}, {12, 7}, {13, 8}}
          : new Object[][] {{7, "Ann Marie Lee"}, {8, "Bo"}};
      for (Object[] row : rows) {
        cursor.addRow(row);
      }
      return cursor;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
      return 0;
    }
  }

  @Test
  public void deviceContactsWithPermissionOrNone() {
    // The provider is registered under the contacts authority, so the module's contact queries
    // reach it.
    Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    open();
    Object[] answer = new Object[2];
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    LanravoModule.getInstance().fetchDeviceContacts(args -> answer[0] = args[1]);
    idle();
    // Raw contacts 11 and 12 belong to contact 7, so Ann gets both phones and the one email. "Ann
    // Marie Lee" splits into first name Ann and last name Lee, and the middle name is dropped.
    List<Object> contacts = ((ReadableArray) answer[0]).toArrayList();
    Map<?, ?> ann = (Map<?, ?>) contacts.get(0);
    assertEquals(Arrays.asList("555-1", "555-2"), ann.get("phoneNumbers"));
    assertEquals(Arrays.asList("ann@example.com"), ann.get("emails"));
    assertEquals("Ann/Lee/7", ann.get("firstName") + "/" + ann.get("lastName") + "/" + ann.get("contactId"));
    Map<?, ?> bo = (Map<?, ?>) contacts.get(1);
    // Contact 8 has no phone rows, so phoneNumbers is absent. The one-word name "Bo" leaves an
    // empty last name, which gives "Bo//8".
    assertNull(bo.get("phoneNumbers"));
    assertEquals("Bo//8", bo.get("firstName") + "/" + bo.get("lastName") + "/" + bo.get("contactId"));

    // With the permission denied, the module asks for it. A denial answers the callback with an
    // empty array and stores deniedPermission.<permission> as true in lanravo_preferences.
    shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
    LanravoModule.getInstance().fetchDeviceContacts(args -> answer[1] = args[1]);
    idle();
    ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
    assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
    home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    idle();
    assertTrue(((ReadableArray) answer[1]).toArrayList().isEmpty());
    assertTrue(app.getSharedPreferences("lanravo_preferences", 0)
        .getBoolean("deniedPermission." + Manifest.permission.READ_CONTACTS, false));
  }
}
