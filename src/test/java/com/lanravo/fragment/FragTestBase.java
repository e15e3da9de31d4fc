/*
 * Brings HomeActivity up as a finished sign-in would and lets tests use its native screens through
 * real views and touches. `home` signs in, copies the served settings into preferences and opens
 * the activity with no intent. It then waits for the React context, which `jsEvents` reads.
 * `shown`, `openAccount`, `rows` and `tapRow` chain together: open My Account from the menu, read
 * the laid-out row labels, then tap a row by its label. `tracked` and `user` read and pick from
 * the fake server's JSON state.
 */
package com.lanravo.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.SdkTestBase;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.MyAccountFragment.MyAccountFragment;
import com.lanravo.model.SettingCell;
import com.lanravo.storage.LanravoPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** Opens HomeActivity as after sign-in and reaches its native screens as a user would. */
public abstract class FragTestBase extends SdkTestBase {

  /** Stores the user's grant, the user and the game settings as a sign-in leaves them, then opens home. */
  protected HomeActivity home(String userId) {
    signIn(userId);
    JsonObject state = server.state();
    List<JsonObject> list = new ArrayList<>();
    // The server keeps settings as one object of name to value; each entry becomes a `{name,
    // value}` cell, e.g. `"game.exitAllowed": "false"` becomes
    // `{"name":"game.exitAllowed","value":"false"}`.
    for (Map.Entry<String, JsonElement> entry : state.getAsJsonObject("settings").entrySet()) {
      JsonObject cell = new JsonObject();
      cell.addProperty("name", entry.getKey());
      cell.add("value", entry.getValue());
      list.add(cell);
    }
    // Serializing the list and parsing it back as `SettingCell[]` turns the JsonObjects into the
    // model type that `updateSettings` takes.
    LanravoPreferences.instance(app).updateSettings(
        Lanravo.GSON.fromJson(Lanravo.GSON.toJson(list), SettingCell[].class));
    // Unlike HomeTestBase, the activity is built with no intent, so no welcome-back extra is
    // passed.
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    waitFor(() -> reactContext() != null);
    return home;
  }

  protected static JsonObject user(JsonObject data, String id) {
    for (JsonElement user : data.getAsJsonArray("users")) {
      // The search is linear over the `users` array and returns the first match; an unknown id
      // fails the test with AssertionError.
      if (user.getAsJsonObject().get("id").getAsString().equals(id)) {
        return user.getAsJsonObject();
      }
    }
    throw new AssertionError("no user " + id);
  }

  /** The events sent to JS so far, each as its name and data. */
  protected static List<String> jsEvents() {
    List<String> events = new ArrayList<>();
    for (Map.Entry<String, Object> event : reactContext().getEmittedEvents()) {
      // An event with null data is just its name, e.g. `UserLogOut`; otherwise a space and the
      // data's string form follow, e.g. `DisplayOTAFromSideMenu {otaEvent=LaunchChatLobby}`.
      events.add(event.getKey() + (event.getValue() != null ? " " + event.getValue() : ""));
    }
    return events;
  }

  /** Names of the analytics events the server received. */
  protected List<String> tracked() {
    List<String> names = new ArrayList<>();
    for (JsonElement event : server.state().getAsJsonArray("events")) {
      names.add(event.getAsJsonObject().get("name").getAsString());
    }
    return names;
  }

  /** The added fragment of the type, or null. */
  protected static <T extends Fragment> T shown(HomeActivity home, Class<T> type) {
    // Runs committed transactions first, so a fragment added just before the call is already in
    // the list.
    home.getSupportFragmentManager().executePendingTransactions();
    for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
      if (type.isInstance(fragment) && fragment.isAdded()) {
        return type.cast(fragment);
      }
    }
    return null;
  }

  /** Opens My Account from the side menu. */
  protected static Fragment openAccount(HomeActivity home) {
    home.findViewById(R.id.menu_account).performClick();
    // Idling the main looper runs the posted work that adds the My Account fragment before it is
    // looked up.
    shadowOf(Looper.getMainLooper()).idle();
    return shown(home, MyAccountFragment.class);
  }

  /** Labels of the My Account rows on screen. */
  protected static List<String> rows(Fragment account) {
    RecyclerView recycler = account.getView().findViewById(R.id.account_menu_recycler);
    List<String> labels = new ArrayList<>();
    // Only children the RecyclerView has laid out are read, so rows scrolled off screen are
    // missing from the list.
    for (int i = 0; i < recycler.getChildCount(); i++) {
      TextView title = recycler.getChildAt(i).findViewById(R.id.account_item_title);
      labels.add(title.getText().toString());
    }
    return labels;
  }

  /** Taps the My Account row with the label. */
  protected static void tapRow(Fragment account, String label) {
    RecyclerView recycler = account.getView().findViewById(R.id.account_menu_recycler);
    // A label that is not on screen gives index -1, `getChildAt` returns null and the next line
    // throws NullPointerException.
    View row = recycler.getChildAt(rows(account).indexOf(label));
    // The touch lands at x = 5 and at the row's vertical middle; a row spanning top 100 to bottom
    // 160 gets y = 130.
    float y = (row.getTop() + row.getBottom()) / 2f;
    long now = SystemClock.uptimeMillis();
    // A down and an up event 10 ms apart at the same point reach the recycler as a tap on that
    // row.
    recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
    recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, y, 0));
  }
}
