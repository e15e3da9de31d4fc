/*
 * Tests deep links in three ways. A link the game was launched with waits until the home screen
 * reports it is mounted, then navigates. Later links arrive through open(), which sets the game's
 * intent and relaunches the SDK. A link for another game opens that game if it is installed and a
 * web page otherwise. Results are read from the React events the module emitted, and last() gives
 * the newest payload of a named event.
 */
package com.lanravo.util.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.GameTestBase;
import com.lanravo.Lanravo;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoUserPreferences;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DeepLinkUtilTest extends GameTestBase {

  /**
   * Links use the game's own scheme, with the target after link=.
   */
  private static final String LINK = "lanravo.gamelinks.g77://deeplinks.example/?link=";

  private Activity game;

  @Test
  public void linksWaitForHomeScreenThenNavigate() {
    signIn("u1");
    game = Robolectric.buildActivity(Activity.class, view(LINK + "showTrophies")).setup().get();
    launchHome(game);
    // Before home reports being mounted, the waiting link has not navigated.
    assertFalse(events().contains("popToHome"));
    LanravoModule.getInstance().homeScreenMountChanged(true);
    shadowOf(Looper.getMainLooper()).idle();
    // Once home is mounted, open modals close and the view returns home before the trophies screen
    // is shown.
    assertTrue(events().containsAll(List.of("closeOpenModals", "popToHome")));
    assertTrue(home.getSupportFragmentManager().findFragmentById(com.lanravo.R.id.contents_container)
        instanceof TrophyHomeFragment);

    // The code is read from the query, with or without a slash before it.
    open(LINK + "redeem/?code=ABC");
    assertEquals("ABC", last("redeem"));
    open(LINK + "chat?roomName=lobby");
    assertEquals("lobby", ((ReadableMap) last("ShowChatMenu")).getString("chatRoomName"));
    // templateId becomes an int and text is URL-decoded, so %20 becomes a space.
    open(LINK + "t/?templateId=42&text=Hi%20there");
    ReadableMap highlight = (ReadableMap) last("HighlightTournamentFromDeepLink");
    assertEquals(42, highlight.getInt("id"));
    assertEquals("Hi there", highlight.getString("text"));
    // A lone % that is not an escape is kept as it is.
    open(LINK + "t?templateId=43&text=100%");
    highlight = (ReadableMap) last("HighlightTournamentFromDeepLink");
    assertEquals(43, highlight.getInt("id"));
    assertEquals("100%", highlight.getString("text"));
    open(LINK + "t/?templateId=abc&text=x");
    // A non-numeric templateId emits no new highlight, so the latest one still carries 43.
    assertEquals(43, ((ReadableMap) last("HighlightTournamentFromDeepLink")).getInt("id"));
    open(LINK + "showStore");
    assertEquals(1, ((ReadableMap) last("SwitchStorePage")).getInt("page"));
    open(LINK + "showChatFriends");
    assertEquals("ShowChatFriends", lastName());
    assertFalse(LanravoUserPreferences.instance(app).hasSeenFTUE());
    open(LINK + "skipFTUE");
    // skipFTUE marks the first-time flow as seen.
    assertTrue(LanravoUserPreferences.instance(app).hasSeenFTUE());

    // A join link another game built for this one (as handleWrongGameDeepLink sends it).
    DeepLinkUtil deepLinks = field(HomeActivity.class, home, "mDeepLinkUtil");
    // The join event carries the match, the signed-in user and the match code from the intent.
    open(deepLinks.getDirectIntent("g77", "m9", "C1", DeepLinkUtil.WRONG_GAME_DEEP_LINK_FT_JOIN));
    ReadableMap join = (ReadableMap) last("DisplayMatchResultsFromDeepLink");
    assertEquals("m9", join.getString("matchId"));
    assertEquals("u1", join.getString("userId"));
    assertEquals("C1", join.getString("matchCode"));

    open(LINK + "nothingKnown");
    // An unknown link leaves nothing pending.
    assertNull(deepLinks.pendingDeepLinkIntent);
  }

  @Test
  public void waitingLinkRunsOnce() {
    signIn("u1");
    game = Robolectric.buildActivity(Activity.class, view(LINK + "redeem/?code=ABC")).setup().get();
    launchHome(game);
    LanravoModule.getInstance().homeScreenMountChanged(true);
    LanravoModule.getInstance().homeScreenMountChanged(true);
    shadowOf(Looper.getMainLooper()).idle();
    // Two mount notices still run the waiting link only once.
    assertEquals(1, events().stream().filter("redeem"::equals).count());
  }

  @Test
  public void wrongGameLinkOpensThatGameOrTheWeb() {
    signIn("u1");
    launchHome(Robolectric.buildActivity(Activity.class).setup().get());
    DeepLinkUtil deepLinks = field(HomeActivity.class, home, "mDeepLinkUtil");

    // With no installed game for that scheme, the invite opens a web link in a new task.
    deepLinks.handleWrongGameDeepLink("other", "m9", "C1", DeepLinkUtil.WRONG_GAME_DEEP_LINK_FT_INVITE);
    Intent web = shadowOf(app).getNextStartedActivity();
    assertEquals("http://dl.deeplinks.example/invite/77?user_id=u1&tournament_id=m9&matchCode=C1&type=invite",
        web.getDataString());
    assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // Registers an activity for the other game's scheme so the direct intent can resolve to it.
    ComponentName other = new ComponentName("com.other.game", "com.other.game.Main");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addDataScheme("lanravo.gamelinks.other");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
    deepLinks.handleWrongGameDeepLink("other", "m9", "C1", DeepLinkUtil.WRONG_GAME_DEEP_LINK_FT_JOIN);
    Intent direct = shadowOf(app).getNextStartedActivity();
    // The direct intent carries showFriendTournament as its link, with the type and match id as
    // extras.
    assertEquals("lanravo.gamelinks.other://deeplinks.example/?link=showFriendTournament", direct.getDataString());
    assertEquals(DeepLinkUtil.WRONG_GAME_DEEP_LINK_FT_JOIN, direct.getIntExtra("type", -1));
    assertEquals("m9", direct.getStringExtra(DeepLinkUtil.MATCH_ID));
  }

  private static Intent view(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  private void open(String uri) {
    open(view(uri));
  }

  /** The game gets the link and launches the SDK with it. */
  private void open(Intent link) {
    game.setIntent(link);
    Lanravo.launch(game);
    // Waits for the started activity, then idles the main looper so posted work has run before the
    // checks.
    waitFor(() -> shadowOf(game).getNextStartedActivity() != null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Object last(String name) {
    // Keeps the last payload with that name. The check below fails on a name that was never
    // emitted, which a null payload alone could not show.
    Object data = null;
    for (Map.Entry<String, Object> event : reactContext().getEmittedEvents()) {
      if (event.getKey().equals(name)) {
        data = event.getValue();
      }
    }
    assertTrue(name, events().contains(name));
    return data;
  }

  private static String lastName() {
    List<String> names = events();
    // The most recent event name; an empty list throws.
    return names.get(names.size() - 1);
  }
}
