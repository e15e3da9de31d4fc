/*
 * Stand-in for Grafika's EglCore: an EGL display/context. No GL runs here; it keeps the window
 * surfaces it made.
 */
package com.android.grafika.gles;

import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

public final class EglCore {
  public static final int FLAG_RECORDABLE = 0x01;

  private static long sNextHandle = 1;

  private final Set<EGLSurface> mSurfaces = new HashSet<>();

  /**
   * flags is ignored here; Grafika's EglCore uses FLAG_RECORDABLE to ask for an EGL config whose
   * surfaces a video encoder can take.
   */
  public EglCore(EGLContext sharedContext, int flags) {
  }

  /** Makes an EGL surface for a Surface or SurfaceTexture. */
  public synchronized EGLSurface createWindowSurface(Object surface) {
    EGLSurface eglSurface = newHandle();
    mSurfaces.add(eglSurface);
    return eglSurface;
  }

  public void makeCurrent(EGLSurface eglSurface) {
  }

  public synchronized void releaseSurface(EGLSurface eglSurface) {
    mSurfaces.remove(eglSurface);
  }

  /** True when the surface is live (made here and not released). */
  public synchronized boolean swapBuffers(EGLSurface eglSurface) {
    return mSurfaces.contains(eglSurface);
  }

  /**
   * Does nothing here; Grafika's passes the time to eglPresentationTimeANDROID.
   */
  public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
  }

  public synchronized void release() {
    mSurfaces.clear();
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
