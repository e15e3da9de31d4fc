/*
 * Test base for flows that start from a game activity. launchHome drives the real launch path into
 * a Robolectric-built HomeActivity and keeps both the activity and its intent in fields. events
 * and module give tests access to what the React side emitted and to the native modules it holds.
 */
package com.lanravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.lanravo.activity.home.HomeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * A game whose player (u1) signed in earlier: its launch opens HomeActivity, which a test builds
 * from the intent the SDK sent.
 */
public abstract class GameTestBase extends SdkTestBase {

  protected HomeActivity home;
  /** The intent the SDK started HomeActivity with, for handing its result back to the game. */
  protected Intent homeIntent;

  /** Launches the SDK from the game and opens the screen it starts. */
  protected HomeActivity launchHome(Activity game) {
    Lanravo.launch(game);
    // Peeking leaves the intent queued until it exists, and get then removes it, so the next
    // launch reads a fresh intent.
    waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
    homeIntent = shadowOf(game).getNextStartedActivity();
    home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
    // events() and module() dereference the React context, so the launch counts as done only once
    // that context exists.
    waitFor(() -> reactContext() != null);
    return home;
  }

  /** Names of the events sent to JS so far. */
  protected static List<String> events() {
    List<String> names = new ArrayList<>();
    for (Map.Entry<String, Object> event : reactContext().getEmittedEvents()) {
      names.add(event.getKey());
    }
    return names;
  }

  /** The native module of that type that the SDK's React instance made. */
  protected static <T> T module(Class<T> type) {
    // Reads the static manager by reflection, passing null as the instance, then scans its native
    // module list and returns the first instance of the requested type.
    ReactInstanceManager manager = field(HomeActivity.class, null, "sReactInstanceManager");
    for (Object module : (List<?>) field(ReactInstanceManager.class, manager, "mNativeModules")) {
      if (type.isInstance(module)) {
        return type.cast(module);
      }
    }
    throw new AssertionError("no " + type);
  }
}
