/* Stand-in for React Native's WritableArray: a bridge array that Java fills for JS. */
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushString(String value);

  void pushMap(WritableMap value);
}
