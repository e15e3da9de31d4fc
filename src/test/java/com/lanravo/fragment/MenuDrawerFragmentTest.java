/*
 * Tests the side menu: served settings hide rows, badges take counts from the user data and from
 * LanravoModule, and rows send JS events, open the legal dialog and browser, and send analytics.
 * Every test opens home through `home("u1")` after any served or stored changes, because home
 * copies the settings when it opens.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuDrawerFragmentTest extends FragTestBase {

  @Test
  public void settingsHideRows() throws Exception {
    // All three settings are changed in the served data before `home`, which copies them into
    // preferences.
    serve(data -> {
      data.getAsJsonObject("settings").addProperty("game.virtualCurrencyOnly", "true");
      data.getAsJsonObject("settings").addProperty("game.exitAllowed", "false");
      data.getAsJsonObject("settings").addProperty("playerChat.enabled", "true");
    });
    HomeActivity home = home("u1");
    for (int id : new int[] {R.id.menu_friends, R.id.nav_div_friends, R.id.menu_chat, R.id.nav_div_chat,
        R.id.menu_exit_frame, R.id.menu_replay_beta, R.id.nav_div_replay_beta}) {
      // Each menu row and its divider must be gone under these settings.
      assertEquals(View.GONE, home.findViewById(id).getVisibility());
    }
  }

  @Test
  public void badgeValuesFromUserAndJs() {
    HomeActivity home = home("u1");
    TextView help = home.findViewById(R.id.help_badge_text);
    // The help badge fills in after home opens, so the test waits for it; "1" comes from u1's
    // served data.
    waitFor(() -> help.getVisibility() == View.VISIBLE);
    assertEquals("1", help.getText().toString());
    LanravoModule.getInstance().setUnreadChatMessageCount(2);
    // Setting the count alone is not asserted as visible; the update call pushes it to the badge
    // views, and idling runs the posted UI work.
    LanravoModule.getInstance().updateUnreadMessagesCountElements();
    shadowOf(Looper.getMainLooper()).idle();
    TextView chat = home.findViewById(R.id.chat_badge_text);
    assertEquals(View.VISIBLE, chat.getVisibility());
    assertEquals("2", chat.getText().toString());
  }

  @Test
  public void rowsAndEvents() throws Exception {
    // Replay beta is switched on locally before home opens, so its row starts out visible.
    LanravoPreferences.instance(app).setReplayBetaEnabled(true);
    HomeActivity home = home("u1");
    for (int id : new int[] {R.id.menu_friends, R.id.menu_chat, R.id.menu_exit_frame,
        R.id.menu_replay_beta}) {
      assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
    }
    // The server turns the replay beta off; the drawer applies it when it opens.
    waitFor(() -> LanravoPreferences.instance(app).getReplaySettings() != null);
    ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END, false);
    assertEquals(View.GONE, home.findViewById(R.id.menu_replay_beta).getVisibility());

    home.findViewById(R.id.menu_profile).performClick();
    home.findViewById(R.id.menu_chat).performClick();
    // `containsAll` checks only that both events were sent, in any order, among whatever else was
    // emitted.
    assertTrue(jsEvents().containsAll(Arrays.asList("DisplayOTAFromSideMenu {otaEvent=ShowPlayerProfile}",
        "DisplayOTAFromSideMenu {otaEvent=LaunchChatLobby}")));

    home.findViewById(R.id.menu_legal).performClick();
    AlertDialog legal = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(home.getString(R.string.legal_dialog_message), shadowOf(legal).getMessage().toString());
    legal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The dialog's positive button starts a view intent for the legal URL, found after the looper
    // idles.
    Intent browser = shadowOf(home).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(home.getString(R.string.legal_dialog_url), browser.getDataString());
    // Analytics reach the fake server asynchronously, so the test waits until both names are
    // recorded.
    waitFor(() -> tracked().containsAll(Arrays.asList("MENU_PROFILE", "MENU_LEGAL")));
  }
}
