/* Stand-in for React Native's PixelUtil: converts density-independent pixels to pixels. */
package com.facebook.react.uimanager;

import android.content.res.Resources;
import android.util.TypedValue;

public class PixelUtil {
  public static float toPixelFromDIP(double value) {
    // Uses system metrics, not React Native's stored window metrics.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) value,
        Resources.getSystem().getDisplayMetrics());
  }
}
