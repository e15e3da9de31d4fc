/* Stand-in for Grafika's GlUtil: GL error checking. */
package com.android.grafika.gles;

public class GlUtil {
  /** Checks for a GL error after {@code op}; no GL runs here, so there is none to report. */
  public static void checkGlError(String op) {}
}
