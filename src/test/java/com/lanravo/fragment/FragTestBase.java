package com.lanravo.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.SdkTestBase;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.OAuthApi;
import com.lanravo.fragment.MyAccountFragment.MyAccountFragment;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;

import server.StubGameServer;

/** Opens HomeActivity as after sign-in and reaches its native screens as a user would. */
public abstract class FragTestBase extends SdkTestBase {

  /** Restarts the stub server with its data file changed by change. */
  protected void serve(Consumer<JsonObject> change) throws Exception {
    JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
        Paths.get(StubGameServer.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
    change.accept(data);
    Path file = Files.createTempFile("game-server", ".json");
    Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
    server.stop();
    server = StubGameServer.start(0, file);
    LanravoPreferences.instance(app).setServerUrl(server.url());
  }

  /** Stores the user's grant, the user and the game settings as a sign-in leaves them, then opens home. */
  protected HomeActivity home(String userId) {
    JsonObject state = server.state();
    for (JsonElement grant : state.getAsJsonArray("grants")) {
      if (grant.getAsJsonObject().get("user_id").getAsString().equals(userId)) {
        LanravoPreferences.instance(app).setGrant(Lanravo.GSON.fromJson(grant, OAuthApi.Grant.class));
      }
    }
    LanravoUserPreferences.instance(app).updateUser(Lanravo.GSON.fromJson(server.user(userId), User.class));
    List<JsonObject> list = new ArrayList<>();
    for (Map.Entry<String, JsonElement> entry : state.getAsJsonObject("settings").entrySet()) {
      JsonObject cell = new JsonObject();
      cell.addProperty("name", entry.getKey());
      cell.add("value", entry.getValue());
      list.add(cell);
    }
    LanravoPreferences.instance(app).updateSettings(
        Lanravo.GSON.fromJson(Lanravo.GSON.toJson(list), SettingCell[].class));
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    waitFor(() -> reactContext() != null);
    return home;
  }

  protected static JsonObject user(JsonObject data, String id) {
    for (JsonElement user : data.getAsJsonArray("users")) {
      if (user.getAsJsonObject().get("id").getAsString().equals(id)) {
        return user.getAsJsonObject();
      }
    }
    throw new AssertionError("no user " + id);
  }

  private static ReactContext reactContext() {
    try {
      Field field = HomeActivity.class.getDeclaredField("sReactInstanceManager");
      field.setAccessible(true);
      ReactInstanceManager manager = (ReactInstanceManager) field.get(null);
      return manager != null ? manager.getCurrentReactContext() : null;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The events sent to JS so far, each as its name and data. */
  protected static List<String> jsEvents() {
    List<String> events = new ArrayList<>();
    for (Map.Entry<String, Object> event : reactContext().getEmittedEvents()) {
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
    shadowOf(Looper.getMainLooper()).idle();
    return shown(home, MyAccountFragment.class);
  }

  /** Labels of the My Account rows on screen. */
  protected static List<String> rows(Fragment account) {
    RecyclerView recycler = account.getView().findViewById(R.id.account_menu_recycler);
    List<String> labels = new ArrayList<>();
    for (int i = 0; i < recycler.getChildCount(); i++) {
      TextView title = recycler.getChildAt(i).findViewById(R.id.account_item_title);
      labels.add(title.getText().toString());
    }
    return labels;
  }

  /** Taps the My Account row with the label. */
  protected static void tapRow(Fragment account, String label) {
    RecyclerView recycler = account.getView().findViewById(R.id.account_menu_recycler);
    View row = recycler.getChildAt(rows(account).indexOf(label));
    float y = (row.getTop() + row.getBottom()) / 2f;
    long now = SystemClock.uptimeMillis();
    recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
    recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, y, 0));
  }
}
