/*
 * Creates one ReactInstanceManager lazily and keeps it across home screens. For each React
 * context, the package given to the manager builds LanravoModule, ReactStyleManagerModule and
 * LanravoAPIManagerModule, passing along the injected DeepLinkUtil. emit reaches JS only through
 * the manager's current context. releaseStaleAssets makes the next getReactInstanceManager call
 * build a new instance.
 */
package com.lanravo.react;

import android.content.Context;
import android.support.annotation.Nullable;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.react.modules.LanravoAPIManagerModule;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.util.deeplink.DeepLinkUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Owns the SDK's React instance: the JS home screen with the SDK's native modules.
 */
@Singleton
public class LanravoReactNativeController {

    private final Context mContext;
    private final DeepLinkUtil mDeepLinkUtil;
    private ReactInstanceManager mReactInstanceManager;

    @Inject
    public LanravoReactNativeController(Context context, DeepLinkUtil deepLinkUtil) {
        // The application context is kept, so this singleton holds no Activity.
        mContext = context.getApplicationContext();
        mDeepLinkUtil = deepLinkUtil;
    }

    /**
     * The shared React instance, created and started on the first call.
     */
    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            // The lambda runs once for each React context the manager builds, so each reload gets
            // new module objects. LanravoModule's constructor then points its static instance at
            // the newest one.
            ReactPackage lanravoPackage = reactContext -> Arrays.<NativeModule>asList(
                    new LanravoModule(reactContext, mDeepLinkUtil),
                    new ReactStyleManagerModule(reactContext),
                    new LanravoAPIManagerModule(reactContext));
            mReactInstanceManager = new ReactInstanceManager(mContext,
                    Collections.singletonList(lanravoPackage), false);
            // Loading starts at once in the background. Until the context is ready, emit finds no
            // context and drops events.
            mReactInstanceManager.createReactContextInBackground();
        }
        return mReactInstanceManager;
    }

    /**
     * Sends a device event to JS. Dropped while no React context exists.
     */
    public void emit(String eventName, @Nullable Object payload) {
        ReactContext reactContext = mReactInstanceManager != null
                ? mReactInstanceManager.getCurrentReactContext() : null;
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, payload);
        }
    }

    /**
     * Drops the React instance of an earlier launch while no home screen uses it, so the next home
     * screen loads the current content.
     */
    public void releaseStaleAssets() {
        // Only the reference is cleared; the old manager is not destroyed here. While a
        // HomeActivity exists the instance is kept.
        if (HomeActivity.getHomeActivity() == null) {
            mReactInstanceManager = null;
        }
    }
}
