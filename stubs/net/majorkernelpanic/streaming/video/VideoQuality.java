/* Stand-in for the streaming library's VideoQuality: resolution, frame rate and bit rate of a video stream. */
package net.majorkernelpanic.streaming.video;

public class VideoQuality {
  public int resX;
  public int resY;
  public int framerate;
  public int bitrate;
}
