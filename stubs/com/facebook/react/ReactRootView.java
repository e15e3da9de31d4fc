/*
 * Stand-in for React Native's ReactRootView: the view the JS home screen renders into. No
 * renderer runs here, so it stays an empty FrameLayout.
 */
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  public ReactRootView(Context context) {
    super(context);
  }

  /** Starts the JS application: creates the React context if the manager has none yet. */
  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
      Bundle initialProperties) {
    // Nothing is attached or rendered here; React Native's also attaches this view to the
    // instance.
    if (reactInstanceManager.getCurrentReactContext() == null) {
      reactInstanceManager.createReactContextInBackground();
    }
  }
}
