/* Stand-in for React Native's WritableNativeMap: a bridge map kept as an insertion-ordered Java map. */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> mValues = new LinkedHashMap<>();

  @Override
  public boolean hasKey(String name) {
    return mValues.containsKey(name);
  }

  @Override
  public boolean getBoolean(String name) {
    // A missing or null key throws NullPointerException on unboxing here, and a wrong type throws
    // ClassCastException; React Native's throws NoSuchKeyException and
    // UnexpectedNativeTypeException.
    return (Boolean) mValues.get(name);
  }

  @Override
  public double getDouble(String name) {
    return ((Number) mValues.get(name)).doubleValue();
  }

  @Override
  public int getInt(String name) {
    return ((Number) mValues.get(name)).intValue();
  }

  @Override
  public String getString(String name) {
    // A missing key gives null here instead of React Native's NoSuchKeyException.
    return (String) mValues.get(name);
  }

  @Override
  public ReadableType getType(String name) {
    return ReadableType.of(mValues.get(name));
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    final Iterator<String> keys = mValues.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> entry : mValues.entrySet()) {
      map.put(entry.getKey(), Arguments.toJava(entry.getValue()));
    }
    return map;
  }

  @Override
  public void putNull(String key) {
    mValues.put(key, null);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    mValues.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    mValues.put(key, value);
  }

  @Override
  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  @Override
  public void putMap(String key, WritableMap value) {
    mValues.put(key, value);
  }

  @Override
  public void putArray(String key, WritableArray value) {
    mValues.put(key, value);
  }

  @Override
  public String toString() {
    return toHashMap().toString();
  }
}
