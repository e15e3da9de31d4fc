/*
 * Checks the host game's setup at startup: the game id and INTERNET permission as blocking errors,
 * plus the server choice and target SDK as log warnings and a sandbox toast for the player. It
 * also holds an emulator heuristic and a drawable-to-bitmap helper. The checks read the manifest
 * through PackageManager and the resolved configuration through LanravoPreferences.
 */
package com.lanravo.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.storage.LanravoPreferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Checks of the game's integration and environment, and small app helpers.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";
    /**
     * The unfinished-game alarm is cancelled with PendingIntent flags 0, which newer targets reject.
     */
    private static final int MAX_TARGET_SDK = 30;

    /**
     * Returns the integration errors that keep the SDK from running; empty when there are none.
     */
    public static ArrayList<String> checkVariables(Activity activity) {
        ArrayList<String> errors = new ArrayList<>();
        // getGameId returns 0 when neither a Unity id nor lanravo_game_id is set, so 0 means
        // missing.
        if (LanravoPreferences.instance(activity).getGameId() == 0) {
            errors.add(activity.getString(R.string.skz_error_game_id_missing));
        }
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests no permissions, which counts
            // as INTERNET missing.
            if (info.requestedPermissions == null
                    || !Arrays.asList(info.requestedPermissions).contains(Manifest.permission.INTERNET)) {
                errors.add(activity.getString(R.string.skz_error_internet_permission_missing));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is only logged and adds no error.
            ContraUtils.log(TAG, "e", e, "Could not read the package permissions");
        }
        return errors;
    }

    /**
     * True when the device looks like an emulator, judged from its build properties.
     */
    public static boolean isEmulator() {
        // A heuristic over build strings: any single match is enough, for example hardware
        // "ranchu" alone. A device matching none of them counts as real.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }

    /**
     * Warns when the app does not say which server to use.
     */
    public static void checkEnvironment(Activity activity) {
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // Only the key's presence is checked. lanravo_production set to false passes silently
            // and also selects the sandbox server.
            if (info.metaData == null || !info.metaData.containsKey("lanravo_production")) {
                ContraUtils.log(TAG, "w", "lanravo_production meta-data is not set; the sandbox server is used");
            }
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log(TAG, "e", e, "Could not read the app meta-data");
        }
    }

    /**
     * Warns when the app targets an Android version the SDK does not support.
     */
    public static void checkAppCodeVersion(Activity activity) {
        int targetSdk = activity.getApplicationInfo().targetSdkVersion;
        // For example, target 31 logs a warning; 30 or below does not.
        if (targetSdk > MAX_TARGET_SDK) {
            ContraUtils.log(TAG, "w", "targetSdkVersion " + targetSdk + " is above the supported " + MAX_TARGET_SDK);
        }
    }

    /**
     * Tells the player that the SDK runs against the sandbox server.
     */
    public static void warnIfSandbox(Activity activity) {
        // getEnvironmentName reports Sandbox both for a Unity environment of that name and for the
        // stored or default sandbox URL. Custom and Production show nothing.
        if ("Sandbox".equals(LanravoPreferences.instance(activity).getEnvironmentName())) {
            Toast.makeText(activity, R.string.skz_sandbox_warning, Toast.LENGTH_SHORT).show();
        }
    }

    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // Returns the drawable's own bitmap, so callers must not recycle it while the drawable
            // is still in use.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as a plain color, report -1, so each side is
        // clamped to at least 1 pixel.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds match the bitmap, so the drawable is drawn scaled to fill it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
