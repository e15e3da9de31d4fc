/*
 * Confirms at start-up that the manifest declares each SDK activity the launch may open, by
 * looking each one up with the package manager and reporting the first missing one to the
 * listener.
 */
package com.lanravo.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lanravo.LanravoControlCenter;
import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;

import javax.inject.Inject;

/**
 * Checks at start-up that the app declares the SDK screens the launch may open.
 */
public class IntegrationVerification {

    /**
     * Checked in this order, so the first undeclared class is the one reported; a new required
     * screen belongs in this list.
     */
    private static final Class<?>[] REQUIRED_ACTIVITIES = {
            HomeActivity.class, WelcomeActivity.class, RootedDeviceDetected.class};

    private final Context mContext;

    @Inject
    public IntegrationVerification(Context context) {
        mContext = context;
    }

    /**
     * Returns true when the integration is complete. Otherwise the listener gets the error and
     * false is returned.
     */
    public boolean verify(LanravoControlCenter.InitializationListener listener) {
        for (Class<?> activity : REQUIRED_ACTIVITIES) {
            try {
                // Throws NameNotFoundException when the activity isn't declared; the returned info
                // isn't used.
                mContext.getPackageManager().getActivityInfo(new ComponentName(mContext, activity), 0);
            } catch (PackageManager.NameNotFoundException e) {
                listener.onError(activity.getName() + " is not declared in AndroidManifest.xml");
                return false;
            }
        }
        return true;
    }
}
