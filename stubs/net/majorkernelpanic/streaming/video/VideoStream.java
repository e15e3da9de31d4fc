/* Stand-in for the streaming library's VideoStream: the video track of a session. */
package net.majorkernelpanic.streaming.video;

public class VideoStream {
  private VideoQuality mQuality;

  public void setVideoQuality(VideoQuality videoQuality) {
    mQuality = videoQuality;
  }
}
