/* Stand-in for Grafika's Texture2dProgram: the shader program that draws a texture, by type. */
package com.android.grafika.gles;

public class Texture2dProgram {
  /** The texture kind the program draws; TEXTURE_EXT is an external (camera/video) texture. */
  public enum ProgramType {
    TEXTURE_EXT
  }

  public Texture2dProgram(ProgramType programType) {
  }
}
