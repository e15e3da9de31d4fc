/* Stand-in for Grafika's FullFrameRect: draws a texture over the whole viewport with a program. */
package com.android.grafika.gles;

public class FullFrameRect {
  private static int sNextTextureId = 1;

  public FullFrameRect(Texture2dProgram program) {
  }

  /** A new texture name for the program to draw from. */
  public int createTextureObject() {
    synchronized (FullFrameRect.class) {
      // Counts up from 1 with no GL call; Grafika's makes a real GL texture through its program.
      return sNextTextureId++;
    }
  }

  /** Draws the texture (no GL here: nothing to draw). */
  public void drawFrame(int textureId, float[] texMatrix) {
  }

  public void release(boolean doEglCleanup) {
  }
}
