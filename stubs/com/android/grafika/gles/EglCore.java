/*
 * Stand-in for Grafika's EglCore: an EGL display/context. No GL runs here; it keeps the window
 * surfaces it made, which one is current and the presentation time set on each.
 */
package com.android.grafika.gles;

import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public final class EglCore {
  public static final int FLAG_RECORDABLE = 0x01;

  private static long sNextHandle = 1;

  private final EGLContext mSharedContext;
  private final int mFlags;
  private final Map<EGLSurface, Object> mSurfaces = new HashMap<>();
  private final Map<EGLSurface, Long> mPresentationTimes = new HashMap<>();
  private EGLSurface mCurrentSurface;

  public EglCore(EGLContext sharedContext, int flags) {
    mSharedContext = sharedContext;
    mFlags = flags;
  }

  /** Makes an EGL surface for a Surface or SurfaceTexture. */
  public synchronized EGLSurface createWindowSurface(Object surface) {
    EGLSurface eglSurface = newHandle();
    mSurfaces.put(eglSurface, surface);
    return eglSurface;
  }

  public synchronized void makeCurrent(EGLSurface eglSurface) {
    mCurrentSurface = eglSurface;
  }

  public synchronized void releaseSurface(EGLSurface eglSurface) {
    mSurfaces.remove(eglSurface);
    mPresentationTimes.remove(eglSurface);
    if (mCurrentSurface == eglSurface) {
      mCurrentSurface = null;
    }
  }

  /** True when the surface is live (made here and not released). */
  public synchronized boolean swapBuffers(EGLSurface eglSurface) {
    return mSurfaces.containsKey(eglSurface);
  }

  public synchronized void setPresentationTime(EGLSurface eglSurface, long nsecs) {
    mPresentationTimes.put(eglSurface, nsecs);
  }

  public synchronized void release() {
    mSurfaces.clear();
    mPresentationTimes.clear();
    mCurrentSurface = null;
  }

  /** EGLSurface has only a private constructor; a fresh handle stands for a new surface. */
  private static EGLSurface newHandle() {
    try {
      Constructor<EGLSurface> constructor = EGLSurface.class.getDeclaredConstructor(long.class);
      constructor.setAccessible(true);
      return constructor.newInstance(sNextHandle++);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
