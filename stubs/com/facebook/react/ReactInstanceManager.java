/*
 * Stand-in for React Native's ReactInstanceManager: keeps the current React context (no JS runs),
 * its listeners and host resume/pause; a back press is sent to JS as hardwareBackPress and, never
 * handled by JS here, then goes to the handler's invokeDefaultOnBackPressed.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {
  /** Told when a React context has been created. */
  public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
  }

  private final Context mApplicationContext;
  private final List<ReactPackage> mPackages;
  private final DevSupportManager mDevSupportManager;
  private final List<ReactInstanceEventListener> mListeners = new CopyOnWriteArrayList<>();
  private final List<NativeModule> mNativeModules = new ArrayList<>();
  private ReactContext mCurrentReactContext;
  private boolean mCreatingContext;
  private Activity mCurrentActivity;
  private DefaultHardwareBackBtnHandler mBackBtnHandler;

  public ReactInstanceManager(Context context, List<ReactPackage> packages,
      boolean useDeveloperSupport) {
    mApplicationContext = context.getApplicationContext();
    mPackages = new ArrayList<>(packages);
    mDevSupportManager = new DevSupportManager(useDeveloperSupport);
  }

  /**
   * Creates the React context on the main thread's next turn: the packages' native modules are
   * made, the context is marked active and the listeners are told.
   */
  public void createReactContextInBackground() {
    // A second call just returns here; React Native's asserts that it is called only once, and it
    // builds the context on a background thread rather than on the main looper.
    if (mCreatingContext || mCurrentReactContext != null) {
      return;
    }
    mCreatingContext = true;
    new Handler(Looper.getMainLooper()).post(() -> {
      ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
      for (ReactPackage reactPackage : mPackages) {
        mNativeModules.addAll(reactPackage.createNativeModules(reactContext));
      }
      reactContext.initialize();
      mCurrentReactContext = reactContext;
      mCreatingContext = false;
      for (ReactInstanceEventListener listener : mListeners) {
        listener.onReactContextInitialized(reactContext);
      }
    });
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    mListeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    mListeners.remove(listener);
  }

  public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
    // Only the activity and handler are kept; React Native's also moves the React context into its
    // resumed state and tells its lifecycle listeners.
    mCurrentActivity = activity;
    mBackBtnHandler = defaultBackButtonImpl;
  }

  /** Like the real one, refuses to pause an activity that is not the resumed host. */
  public void onHostPause(Activity activity) {
    if (activity != mCurrentActivity) {
      throw new AssertionError("Pausing an activity that is not the current activity");
    }
    mBackBtnHandler = null;
  }

  /** JS is told first; no JS is running to take the press, so it then goes to the default handler. */
  public void onBackPressed() {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("hardwareBackPress", null);
    }
    if (mBackBtnHandler != null) {
      mBackBtnHandler.invokeDefaultOnBackPressed();
    }
  }

  /** No JS module is listening for activity results here. */
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

  public DevSupportManager getDevSupportManager() {
    return mDevSupportManager;
  }

  /** The developer menu belongs to the JS tooling, which is absent; nothing is shown. */
  public void showDevOptionsDialog() {}
}
