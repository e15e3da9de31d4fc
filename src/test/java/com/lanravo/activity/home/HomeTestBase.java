/*
 * Signs in user u1 before every test and opens HomeActivity through Robolectric with the
 * welcome-back extra set, then gives tests ways to read what the activity shows and sends.
 * `signInAlice` clears HomeActivity's static welcome-back flags by reflection before `signIn`, so
 * each test starts from the same state. `open` stores the controller and activity in shared fields
 * and blocks until the React context exists. `content`, `emitted` and `since` all read `home`, so
 * they need `open` to have run first. `map` builds JS payloads from key/value pairs.
 */
package com.lanravo.activity.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.R;
import com.lanravo.SdkTestBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens HomeActivity as the SDK does after sign-in: user u1's grant and user stored, and the
 * intent Lanravo.launch sends.
 */
abstract class HomeTestBase extends SdkTestBase {

  protected ActivityController<HomeActivity> controller;
  protected HomeActivity home;

  @Before
  public void signInAlice() throws Exception {
    // Static flags keep their values from one test to the next, so both are set back to false
    // before the sign-in.
    resetWelcomeBack();
    signIn("u1");
  }

  /** The welcome-back flags are static booleans, which SdkTestBase's STATICS cannot reset. */
  protected void resetWelcomeBack() throws Exception {
    for (String flag : new String[] {"sShouldCheckWelcomeBack", "sHasCheckedWelcomeBack"}) {
      Field field = HomeActivity.class.getDeclaredField(flag);
      field.setAccessible(true);
      // The null receiver works because both fields are static; a missing field name throws
      // NoSuchFieldException out of the `@Before` method.
      field.setBoolean(null, false);
    }
  }

  /** Serves the data file with one game setting changed. */
  protected void serveSetting(String name, String value) throws Exception {
    serve(data -> data.getAsJsonObject("settings").addProperty(name, value));
  }

  protected Intent launchIntent() {
    return new Intent(app, HomeActivity.class).putExtra("SHOULD_CHECK_WELCOME_BACK", true);
  }

  protected HomeActivity open() {
    return open(launchIntent());
  }

  protected HomeActivity open(Intent intent) {
    controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
    home = controller.get();
    // `emitted()` and `since()` read the current React context, which would be null before this
    // wait ends.
    waitFor(() -> home.mReactController.getReactInstanceManager().getCurrentReactContext() != null);
    return home;
  }

  protected void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The screen shown in the content container, or null. */
  protected Fragment content() {
    Fragment shown = null;
    for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
      // When several fragments share the container id, the loop keeps the last one in the
      // manager's list.
      if (fragment.getId() == R.id.contents_container) {
        shown = fragment;
      }
    }
    return shown;
  }

  protected List<Map.Entry<String, Object>> emitted() {
    return home.mReactController.getReactInstanceManager().getCurrentReactContext().getEmittedEvents();
  }

  /** The events sent to JS after the first n, as "name=data". */
  protected List<String> since(int n) {
    List<String> events = new ArrayList<>();
    // `n` is a count taken earlier from `emitted().size()`; with 3 events before an action and 5
    // after, `since(3)` returns the last two. An `n` above the current size throws
    // IndexOutOfBoundsException.
    for (Map.Entry<String, Object> event : emitted().subList(n, emitted().size())) {
      events.add(event.getKey() + "=" + event.getValue());
    }
    return events;
  }

  protected static WritableMap map(Object... keysAndValues) {
    WritableMap map = new WritableNativeMap();
    // Arguments come in key/value pairs: `map("id", 7, "ok", true)` puts int 7 and boolean true.
    // An odd count throws ArrayIndexOutOfBoundsException at `i + 1`, and a value that is neither
    // Integer, Boolean nor String fails the String cast.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      Object value = keysAndValues[i + 1];
      if (value instanceof Integer) {
        map.putInt((String) keysAndValues[i], (Integer) value);
      } else if (value instanceof Boolean) {
        map.putBoolean((String) keysAndValues[i], (Boolean) value);
      } else {
        map.putString((String) keysAndValues[i], (String) value);
      }
    }
    return map;
  }
}
