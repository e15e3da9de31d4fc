/* Stand-in for React Native's DevSupportManager: whether developer support is on. */
package com.facebook.react.devsupport.interfaces;

public class DevSupportManager {
  private final boolean mDevSupportEnabled;

  public DevSupportManager(boolean devSupportEnabled) {
    mDevSupportEnabled = devSupportEnabled;
  }

  public boolean getDevSupportEnabled() {
    return mDevSupportEnabled;
  }
}
