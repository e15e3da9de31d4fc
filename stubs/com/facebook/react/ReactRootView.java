/*
 * Stand-in for React Native's ReactRootView: the view the JS home screen renders into. No
 * renderer runs here, so it stays an empty FrameLayout that keeps what it was started with.
 */
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private ReactInstanceManager mReactInstanceManager;
  private String mJSModuleName;
  private Bundle mAppProperties;

  public ReactRootView(Context context) {
    super(context);
  }

  /** Starts the JS application: creates the React context if the manager has none yet. */
  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
      Bundle initialProperties) {
    mReactInstanceManager = reactInstanceManager;
    mJSModuleName = moduleName;
    mAppProperties = initialProperties;
    if (reactInstanceManager.getCurrentReactContext() == null) {
      reactInstanceManager.createReactContextInBackground();
    }
  }
}
