/* Stand-in for Play services' GoogleApiAvailability: Play services are missing on this device. */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
  private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() {
    return sInstance;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    // Always SERVICE_MISSING, whatever the device has.
    return ConnectionResult.SERVICE_MISSING;
  }
}
