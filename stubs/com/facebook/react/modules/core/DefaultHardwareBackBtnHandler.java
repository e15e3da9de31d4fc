/* Stand-in for React Native's DefaultHardwareBackBtnHandler: handles a back press JS did not take. */
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
  void invokeDefaultOnBackPressed();
}
