/*
 * Stand-in for React Native's ReactContext: the context of a (here never running) JS instance;
 * every event emitted to JS is recorded in order, per context (getEmittedEvents()) and for all
 * contexts together (emittedEvents()).
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private static final List<Map.Entry<String, Object>> sEmittedEvents =
      new CopyOnWriteArrayList<>();
  private final List<Map.Entry<String, Object>> mEmittedEvents = new CopyOnWriteArrayList<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter = (eventName, data) -> {
    Map.Entry<String, Object> event = new AbstractMap.SimpleImmutableEntry<>(eventName, data);
    mEmittedEvents.add(event);
    sEmittedEvents.add(event);
  };
  private boolean mActive;

  public ReactContext(Context base) {
    super(base);
  }

  /** Marks the instance as set up; called by the instance manager once its modules exist. */
  public void initialize() {
    mActive = true;
  }

  public boolean hasActiveCatalystInstance() {
    // Never goes false again here, since nothing clears the flag.
    return mActive;
  }

  /** Only the device event emitter is served: its events are recorded. */
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    // Any other interface fails the cast with ClassCastException; React Native's hands back a
    // proxy for whichever JavaScriptModule is asked for.
    return jsInterface.cast(mEventEmitter);
  }

  /** The events sent to JS through this context, in order: key is the event name, value its data. */
  public List<Map.Entry<String, Object>> getEmittedEvents() {
    return Collections.unmodifiableList(mEmittedEvents);
  }

  /** The events sent to JS through any context, in order. */
  public static List<Map.Entry<String, Object>> emittedEvents() {
    return Collections.unmodifiableList(new ArrayList<>(sEmittedEvents));
  }
}
