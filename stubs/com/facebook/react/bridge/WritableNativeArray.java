/* Stand-in for React Native's WritableNativeArray: a bridge array kept as a Java list. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Pushed values stay in a Java list; React Native's WritableNativeArray keeps them natively.
 */
public class WritableNativeArray implements WritableArray {
  private final List<Object> mValues = new ArrayList<>();

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    for (Object value : mValues) {
      list.add(Arguments.toJava(value));
    }
    return list;
  }

  @Override
  public void pushString(String value) {
    mValues.add(value);
  }

  @Override
  public void pushMap(WritableMap value) {
    mValues.add(value);
  }

  @Override
  public String toString() {
    return toArrayList().toString();
  }
}
