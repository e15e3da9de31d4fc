/*
 * Checks how HomeActivity turns destination names, push messages, side-menu taps and back presses
 * into fragments on its back stack or events emitted to JavaScript. gotoDestination takes a route
 * name or a fragment class name, a query map whose entries become fragment arguments, and a
 * parameter map for routes that need ids. The tests compare the top fragment, its arguments, the
 * back-stack size and the emitted events. MonitorFragment implements BackStackMonitor so the order
 * of back handling can be observed: monitors first, then the fragment stack, then the React side,
 * and finally finishing.
 */
package com.lanravo.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.WritableMap;
import com.lanravo.R;
import com.lanravo.fragment.AchievementsFragment;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.GeneralTrophiesFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.MyAccountFragment.MyAccountFragment;
import com.lanravo.fragment.PickAvatarFragment;
import com.lanravo.fragment.ReplayBetaFragment;
import com.lanravo.fragment.ShoutoutsFragment;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.push.PushMessage;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.BackStackMonitor;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class HomeNavigationTest extends HomeTestBase {

  /** A screen that takes back presses while sConsume is set; opened through the reflective route. */
  public static class MonitorFragment extends Fragment implements BackStackMonitor {
    /**
     * These are static so the test can set them and read presses without holding the fragment
     * instance. They outlive a test, so they are reset before use.
     */
    static boolean sConsume;
    static int sPresses;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
      return new View(getContext());
    }

    @Override
    public boolean onBackPressed() {
      sPresses++;
      return sConsume;
    }
  }

  @Test
  public void gotoDestinationOpensScreens() {
    open();
    String help = HelpFragment.class.getName();
    // Each row holds a route name, its parameters and the fragment class expected on top. The last
    // row opens a fragment by its class name.
    Object[][] routes = {
        {"ContactUs", map("initialFunction", 2, "matchId", "m1"), ContactUsFragment.class},
        {"EmailVerification", null, VerifyEmailDialog.class},
        {"Friends", null, FriendsFragment.class},
        {"Trophies", null, TrophyHomeFragment.class},
        {"Trophies", map("user_id", "u2"), GeneralTrophiesFragment.class},
        {"Trophies", map("user_id", 12345), GeneralTrophiesFragment.class},
        {"EditProfile", null, PickAvatarFragment.class},
        {"PurchaseTaunt", null, ShoutoutsFragment.class},
        {help, null, HelpFragment.class},
    };
    WritableMap query = map("flag", true, "count", 3, "name", "x");
    for (Object[] route : routes) {
      home.gotoDestination((String) route[0], query, (WritableMap) route[1]);
      idle();
      // Each route pushes one back-stack entry, so after the loop the count equals the number of
      // routes.
      assertEquals((String) route[0], route[2], content().getClass());
    }
    // The query map reaches the last fragment's arguments with booleans and strings kept as they
    // are, while the number 3 arrives as a float.
    Bundle args = content().getArguments();
    assertTrue(args.getBoolean("flag"));
    assertEquals(3f, args.getFloat("count"), 0f);
    assertEquals("x", args.getString("name"));
    assertEquals(routes.length, home.getSupportFragmentManager().getBackStackEntryCount());

    home.gotoDestination("Trophies", null, map("user_id", "u2"));
    idle();
    // A user_id given as a string or as a number is stored as the string .userID, so 12345 becomes
    // "12345".
    assertEquals("u2", content().getArguments().getString(".userID"));
    home.gotoDestination("Trophies", null, map("user_id", 12345));
    idle();
    assertEquals("12345", content().getArguments().getString(".userID"));
    home.gotoDestination("ContactUs", null, map("initialFunction", 2, "matchId", "m1"));
    idle();
    // ContactUs parameters become a serializable map of strings under metaData, so initialFunction
    // 2 turns into "2".
    HashMap<?, ?> ticket = (HashMap<?, ?>) content().getArguments().getSerializable("metaData");
    assertEquals("2", ticket.get("initialFunction"));
    assertEquals("m1", ticket.get("matchId"));

    // Stream leaves no fragment on top. After it, unknown names, a missing class and a class that
    // is not a fragment change neither the content nor the back-stack size.
    home.gotoDestination("Stream", null, null);
    idle();
    assertNull(content());
    int entries = home.getSupportFragmentManager().getBackStackEntryCount();
    for (String unknown : new String[] {"Nowhere", "com.lanravo.NoSuchScreen", "com.lanravo.model.User"}) {
      home.gotoDestination(unknown, null, null);
      idle();
      assertNull(content());
      assertEquals(entries, home.getSupportFragmentManager().getBackStackEntryCount());
    }
  }

  @Test
  public void gotoDestinationTellsJs() {
    open();
    // Each of these routes must emit exactly the listed events. The same parameter map feeds every
    // route, and the friend-tournament routes pass its matchCode, user id and matchId through.
    String[][] routes = {
        {"Store", "[PopMainNavigatorToRoot=null, switchToTab=STORE, SwitchStorePage={page=1}]"},
        {"Play", "[PopMainNavigatorToRoot=null, switchToTab=PLAY]"},
        {"Leagues", "[switchToTab=LEAGUES]"},
        {"FTinvite", "[PresentDeeplinkFriendTournament={matchCode=C9, invitedUserId=u2, matchId=m1}]"},
        {"FTjoin", "[DisplayMatchResultsFromDeepLink={matchCode=C9, userId=u2, matchId=m1}]"},
        {"Ticketz", "[PushTicketzOTA=null]"},
    };
    for (String[] route : routes) {
      int n = emitted().size();
      home.gotoDestination(route[0], null, map("matchId", "m1", "invitedUserId", "u2", "matchCode", "C9"));
      idle();
      assertEquals(route[0], route[1], since(n).toString());
    }
    home.gotoDestination("SideMenu", null, null);
    // The drawer opens through an animation, so time is advanced and computeScroll drives its
    // scroller before the open state is checked.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
    drawer.computeScroll();
    idle();
    assertTrue(drawer.isDrawerOpen(Gravity.END));
    home.gotoDestination("SignIn", null, null);
    idle();
    assertTrue(home.getSupportFragmentManager().findFragmentByTag("SignInFragment").isAdded());
  }

  @Test
  public void pushNavigatesOnceHomeIsMounted() {
    open();
    int n = emitted().size();
    // A store push that arrives before home reports itself mounted is held. The switch to the
    // store tab is emitted once homeScreenMountChanged(true) runs.
    push("store", "app://store");
    assertFalse(since(n).contains("switchToTab=STORE"));
    LanravoModule.getInstance().homeScreenMountChanged(true);
    idle();
    assertTrue(since(n).contains("switchToTab=STORE"));

    n = emitted().size();
    // A chat push emits nothing until the chat client reports a connection. It then shows the chat
    // menu for the room named in the URL.
    push("chat", "app://chat?roomName=lobby");
    assertTrue(since(n).isEmpty());
    home.onChatClientConnectionChanged(true);
    idle();
    assertTrue(since(n).toString(), since(n).contains("ShowChatMenu={chatRoomName=lobby, isNotification=true}"));

    // Each row holds a navigation name, a deep link, and either an expected event or the fragment
    // class expected on top. A null name with an empty link falls back to the home tab. Every push
    // also emits SuspendHomeScreenState=false.
    Object[][] pushes = {
        {"promo", "app://promo?code=FREE5", "redeemPromoCode=FREE5"},
        {"tournament", "app://t", "switchToTab=PLAY"},
        {"leaderboard", "app://l", "switchToTab=LEAGUES"},
        {null, "", "switchToTab=HOME"},
        {"trophies", "app://trophies", TrophyHomeFragment.class},
        {"invite", "app://invite", FriendsFragment.class},
    };
    for (Object[] p : pushes) {
      n = emitted().size();
      push((String) p[0], (String) p[1]);
      List<String> events = since(n);
      assertTrue(events.toString(), events.contains("SuspendHomeScreenState=false"));
      if (p[2] instanceof String) {
        assertTrue(p[0] + " " + events, events.contains(p[2]));
      } else {
        assertEquals(p[2], content().getClass());
      }
    }
  }

  private void push(String navigation, String deepLinkUrl) {
    PushMessage message = new PushMessage();
    message.navigation = navigation;
    message.deepLinkUrl = deepLinkUrl;
    // The message arrives in a new intent under pushMessage, and the looper is idled so handling
    // finishes before the caller checks events.
    controller.newIntent(new Intent(app, HomeActivity.class).putExtra("pushMessage", message));
    idle();
  }

  @Test
  public void sideMenuOpensItsScreens() {
    open();
    View menu = home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    int[] items = {R.id.menu_account, R.id.menu_help, R.id.menu_achievements, R.id.menu_friends,
        R.id.menu_replay_beta};
    Class<?>[] screens = {MyAccountFragment.class, HelpFragment.class, AchievementsFragment.class,
        FriendsFragment.class, ReplayBetaFragment.class};
    // Each menu item replaces the previous screen, so the back stack stays at one entry. The
    // fragment's tag is its menu item id as a string.
    for (int i = 0; i < items.length; i++) {
      menu.findViewById(items[i]).performClick();
      idle();
      assertEquals(screens[i], content().getClass());
      assertEquals(Integer.toString(items[i]), content().getTag());
      assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
    }
    // Menu taps are also reported to the server. The test waits until a body naming
    // MENU_FREE_BONUS_CASH arrives, then checks the other names across all bodies received so far.
    waitFor(() -> server.received("/v1/events").toString().contains("MENU_FREE_BONUS_CASH"));
    String events = server.received("/v1/events").toString();
    for (String name : new String[] {"MENU_ACCOUNT", "MENU_HELP_CENTER", "MENU_ACHIEVEMENTS"}) {
      assertTrue(name, events.contains("\"" + name + "\""));
    }
  }

  @Test
  public void friendsNotOpenedInVirtualCurrencyOnlyGames() throws Exception {
    // The setting is served and the test waits for the stored preference. Home is then opened
    // again so the new instance reads it, and selecting Friends opens nothing.
    serveSetting("game.virtualCurrencyOnly", "true");
    open();
    waitFor(() -> LanravoPreferences.instance(app).isVirtualCurrencyOnly());
    open();
    home.onNavItemSelected(R.id.menu_friends, new HashMap<>());
    idle();
    assertNull(content());
  }

  @Test
  public void backGoesToMonitorsThenStackThenReact() {
    open();
    home.gotoDestination("Friends", null, null);
    home.gotoDestination(MonitorFragment.class.getName(), null, null);
    idle();
    // A consuming monitor swallows the press: it is counted once and both back-stack entries stay.
    MonitorFragment.sConsume = true;
    MonitorFragment.sPresses = 0;
    home.onBackPressed();
    idle();
    assertEquals(1, MonitorFragment.sPresses);
    assertEquals(2, home.getSupportFragmentManager().getBackStackEntryCount());

    MonitorFragment.sConsume = false;
    int n = emitted().size();
    // Once the monitor stops consuming, the press pops it and Friends is on top.
    // HomeScreenDidAppear is emitted only when the last fragment is popped, which also triggers a
    // fresh profile request.
    home.onBackPressed();
    idle();
    assertEquals(FriendsFragment.class, content().getClass());
    assertFalse(since(n).contains("HomeScreenDidAppear=null"));
    int profiles = server.received("/v1/users/u1/profile").size();
    home.onBackPressed();
    idle();
    assertNull(content());
    assertTrue(since(n).contains("HomeScreenDidAppear=null"));
    waitFor(() -> server.received("/v1/users/u1/profile").size() > profiles);

    // With nothing left to pop, back disconnects chat and the finish is delayed. The activity is
    // not finishing until the main looper advances 300 ms, and it then ends with RESULT_CANCELED.
    home.onBackPressed();
    idle();
    assertTrue(since(n).contains("DisconnectChat=null"));
    assertFalse(home.isFinishing());
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    assertTrue(home.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(home).getResultCode());
  }
}
