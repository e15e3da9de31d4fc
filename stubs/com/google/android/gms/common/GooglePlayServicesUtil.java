/* Stand-in for Play services' GooglePlayServicesUtil: the dialog that explains an availability error. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {
  /** A dialog telling the user why Play services can't be used; null for SUCCESS. */
  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
    if (errorCode == ConnectionResult.SUCCESS) {
      return null;
    }
    String message = errorCode == ConnectionResult.SERVICE_MISSING
        ? "This app needs Google Play services, which are missing on this device."
        : "Google Play services are not available (error " + errorCode + ").";
    // requestCode goes unused; Play services' dialog starts its resolution with it, while this
    // one's button only closes.
    return new AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
