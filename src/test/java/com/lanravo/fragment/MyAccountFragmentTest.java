/*
 * Tests the My Account screen through its rows: changing the username, logging in from an account
 * that has no email, logging out, and notification choices. Each test opens home, opens My Account
 * from the menu and taps rows by label. The tests then check the server state, stored preferences,
 * JS events and the activity result. `submit` fills the shared form's fields in order and presses
 * its submit button.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MyAccountFragmentTest extends FragTestBase {

  private static void submit(DialogFragment form, String... fields) {
    // Values go to field one then field two; passing more than two throws
    // ArrayIndexOutOfBoundsException, and fields not passed keep their text.
    int[] ids = {R.id.account_form_field_one, R.id.account_form_field_two};
    for (int i = 0; i < fields.length; i++) {
      ((TextView) form.getView().findViewById(ids[i])).setText(fields[i]);
    }
    form.getView().findViewById(R.id.account_form_submit).performClick();
  }

  @Test
  public void changeUsernameOnce() {
    HomeActivity home = home("u1");
    Fragment account = openAccount(home);
    // With u1 as served, with an email, the screen shows these eight rows in this order.
    assertEquals(Arrays.asList("Personal Info", "Account Balance", "Withdraw Funds", "Change Username",
        "Change Password", "Switch Accounts", "Notifications", "Log Out"), rows(account));
    tapRow(account, "Change Username");
    UpdateUsernameDialog dialog = shown(home, UpdateUsernameDialog.class);

    submit(dialog, "carol");
    String taken = home.getString(R.string.skz_username_already_exists);
    // "carol" is taken, so the form must stay usable and u1 must still be "alice" on the server.
    waitFor(() -> taken.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    assertTrue(dialog.getView().findViewById(R.id.account_form_submit).isEnabled());
    assertEquals("alice", server.user("u1").get("username").getAsString());

    submit(dialog, "dave");
    // "dave" is accepted: stored and server usernames change, the dialog closes and the Change
    // Username row disappears, so the change can be made once.
    waitFor(() -> "dave".equals(LanravoUserPreferences.instance(app).getUser().getUsername()));
    assertEquals("dave", server.user("u1").get("username").getAsString());
    assertFalse(dialog.isAdded());
    assertFalse(rows(account).isEmpty());
    assertFalse(rows(account).contains("Change Username"));
    assertTrue(jsEvents().contains("UpdateUserSummary"));
    waitFor(() -> tracked().contains("MENU_CHANGE_USERNAME"));
  }

  @Test
  public void unsavedAccountLogsIn() throws Exception {
    // Removing u1's email from the served data switches My Account to the three rows for an
    // unsaved account.
    serve(data -> user(data, "u1").remove("email"));
    // A stored account is needed so that "Log In" shows a picker with an entry to choose.
    AccountAuthController.getInstance(app).saveAccount("zed", "old");
    HomeActivity home = home("u1");
    Fragment account = openAccount(home);
    assertEquals(Arrays.asList("Save Account", "Log In", "Notifications"), rows(account));

    tapRow(account, "Log In");
    AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
    picker.getListView().performItemClick(null, 0, 0);
    // A saved account the server refuses falls back to the sign-in form.
    waitFor(() -> shown(home, SwitchAccounts.class) != null);
    submit(shown(home, SwitchAccounts.class), "bob", "bob-pw");
    // Signing in as another user first logs out the current one on the JS side.
    waitFor(() -> jsEvents().contains("UserLogOut"));
    // Idling 300 ms runs the delayed restart: a new HomeActivity starts and this one finishes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(HomeActivity.class.getName(),
        shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    assertTrue(home.isFinishing());
    // After the switch, grant, stored user and saved credential all belong to bob (u2).
    assertEquals("u2", LanravoPreferences.instance(app).getGrant().userId);
    assertEquals("bob", LanravoUserPreferences.instance(app).getUser().getUsername());
    assertEquals("bob-pw", AccountAuthController.getInstance(app).getUserCredential("bob"));
  }

  @Test
  public void logOutClearsDatabaseAndPreferences() {
    HomeActivity home = home("u1");
    ContentValues match = new ContentValues();
    match.put("id", "m1");
    match.put("json", "{}");
    // A row in the Match table lets the test check that log-out empties the database.
    LanravoDBHelper.getInstance(app).getWritableDatabase().insert("Match", null, match);
    tapRow(openAccount(home), "Log Out");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(jsEvents().containsAll(
        Arrays.asList("UserLogOutCancelSyncMatchmaking", "UserLogOut", "DisconnectChat")));
    // Clearing happens after a delay, so the looper is idled 1000 ms before the table, grant and
    // result are checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(0, DatabaseUtils.queryNumEntries(
        LanravoDBHelper.getInstance(app).getReadableDatabase(), "Match"));
    assertNull(LanravoPreferences.instance(app).getGrant());
    assertTrue(home.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(home).getResultCode());
  }

  @Test
  public void notificationPreferencesUseCognitoDataset() {
    // Notification choices are read from and written to this shared-preferences file; it is seeded
    // before home opens.
    SharedPreferences dataset =
        app.getSharedPreferences("cognito_dataset_user.preferences", Context.MODE_PRIVATE);
    dataset.edit().putString("notifications.batch.match.conclude", "INDIVIDUAL")
        .putString("notifications.batch.chat.message", "NONE").commit();
    HomeActivity home = home("u1");
    Fragment account = openAccount(home);
    tapRow(account, "Notifications");
    View menu = account.getView();
    RadioButton matchNotify = menu.findViewById(R.id.match_item_notify_radio_button);
    RadioButton chatNotify = menu.findViewById(R.id.chat_item_notify_radio_button);
    RadioButton chatNever = menu.findViewById(R.id.chat_item_never_radio_button);
    // INDIVIDUAL shows as the notify button and NONE as never; the screen fills in asynchronously,
    // so the first check waits.
    waitFor(matchNotify::isChecked);
    assertTrue(chatNever.isChecked());
    assertFalse(((RadioButton) menu.findViewById(R.id.match_item_auto_radio_button)).isChecked());

    menu.findViewById(R.id.chat_item_notify_cell).performClick();
    waitFor(chatNotify::isChecked);
    assertFalse(chatNever.isChecked());
    assertTrue(matchNotify.isChecked());
    // Tapping the chat notify cell writes INDIVIDUAL back to the same file and leaves the match
    // choice unchanged.
    assertEquals("INDIVIDUAL", dataset.getString("notifications.batch.chat.message", null));
    waitFor(() -> tracked().containsAll(Arrays.asList("MENU_NOTIFICATIONS", "PLAYER_CHAT_NOTIFICATIONS_ON")));
  }
}
