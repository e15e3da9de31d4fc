/* Stand-in for React Native's DeviceEventManagerModule: holds the device event emitter interface. */
package com.facebook.react.modules.core;

import android.support.annotation.Nullable;
import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
  /** Sends a named event with its data to JS listeners. */
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, @Nullable Object data);
  }
}
