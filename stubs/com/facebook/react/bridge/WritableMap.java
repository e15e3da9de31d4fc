/* Stand-in for React Native's WritableMap: a bridge map that Java fills for JS. */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putNull(String key);

  void putBoolean(String key, boolean value);

  void putInt(String key, int value);

  void putString(String key, String value);

  void putMap(String key, WritableMap value);

  void putArray(String key, WritableArray value);
}
