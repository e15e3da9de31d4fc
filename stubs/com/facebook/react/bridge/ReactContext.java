/*
 * Stand-in for React Native's ReactContext: the context of a (here never running) JS instance;
 * every event emitted to JS is recorded in order and can be read back with getEmittedEvents().
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final List<Map.Entry<String, Object>> mEmittedEvents = new CopyOnWriteArrayList<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter =
      (eventName, data) -> mEmittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
  private boolean mActive;
  private Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /** Marks the instance as set up; called by the instance manager once its modules exist. */
  public void initialize() {
    mActive = true;
  }

  public boolean hasActiveCatalystInstance() {
    return mActive;
  }

  /** Only the device event emitter is served: its events are recorded. */
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(mEventEmitter);
  }

  /** The events sent to JS so far, in order: key is the event name, value its data. */
  public List<Map.Entry<String, Object>> getEmittedEvents() {
    return Collections.unmodifiableList(mEmittedEvents);
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void onHostPause() {}

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }
}
