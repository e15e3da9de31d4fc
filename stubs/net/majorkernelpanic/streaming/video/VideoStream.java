/* Stand-in for the streaming library's VideoStream: the video track of a session. */
package net.majorkernelpanic.streaming.video;

import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

public class VideoStream {
  private final ProjectionVideoSource mSource;
  private VideoQuality mQuality = new VideoQuality();

  public VideoStream(ProjectionVideoSource source) {
    mSource = source;
  }

  public void setVideoQuality(VideoQuality videoQuality) {
    mQuality = videoQuality;
  }
}
