/* Stand-in for React Native's ReadableArray: a read-only view of a bridge array. */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
  ArrayList<Object> toArrayList();
}
