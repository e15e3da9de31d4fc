/* Stand-in for Grafika's WindowSurface: an EGL surface over an Android Surface, made by an EglCore. */
package com.android.grafika.gles;

import android.opengl.EGLSurface;
import android.view.Surface;

public class WindowSurface {
  private EglCore mEglCore;
  private final boolean mReleaseSurface;
  private Surface mSurface;
  private EGLSurface mEGLSurface;

  public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
    mEglCore = eglCore;
    mSurface = surface;
    mReleaseSurface = releaseSurface;
    mEGLSurface = eglCore.createWindowSurface(surface);
  }

  public void makeCurrent() {
    mEglCore.makeCurrent(mEGLSurface);
  }

  public boolean swapBuffers() {
    return mEglCore.swapBuffers(mEGLSurface);
  }

  public void setPresentationTime(long nsecs) {
    mEglCore.setPresentationTime(mEGLSurface, nsecs);
  }

  /** Releases the EGL surface only, keeping the Surface for {@link #recreate}. */
  public void releaseEglSurface() {
    mEglCore.releaseSurface(mEGLSurface);
    mEGLSurface = null;
  }

  /** Makes a new EGL surface for the same Surface on a new EglCore, after the old core's release. */
  public void recreate(EglCore newEglCore) {
    // Unlike Grafika's, there is no check here that a Surface is still held; Grafika's throws when
    // it is null, as after release().
    mEglCore = newEglCore;
    mEGLSurface = newEglCore.createWindowSurface(mSurface);
  }

  /** Releases the EGL surface, and the Surface too when this object was given ownership of it. */
  public void release() {
    mEglCore.releaseSurface(mEGLSurface);
    mEGLSurface = null;
    if (mSurface != null && mReleaseSurface) {
      mSurface.release();
    }
    mSurface = null;
  }
}
