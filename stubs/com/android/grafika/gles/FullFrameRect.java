/* Stand-in for Grafika's FullFrameRect: draws a texture over the whole viewport with a program. */
package com.android.grafika.gles;

public class FullFrameRect {
  private static int sNextTextureId = 1;

  private Texture2dProgram mProgram;
  private int mLastTextureId;
  private long mFramesDrawn;

  public FullFrameRect(Texture2dProgram program) {
    mProgram = program;
  }

  /** A new texture name for the program to draw from. */
  public int createTextureObject() {
    synchronized (FullFrameRect.class) {
      return sNextTextureId++;
    }
  }

  /** Draws the texture (no GL here: the frame is counted). */
  public void drawFrame(int textureId, float[] texMatrix) {
    mLastTextureId = textureId;
    mFramesDrawn++;
  }

  public void release(boolean doEglCleanup) {
    mProgram = null;
  }
}
