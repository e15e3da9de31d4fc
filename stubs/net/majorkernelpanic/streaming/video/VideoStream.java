/* Stand-in for the streaming library's VideoStream: the video track of a session, fed by its video source. */
package net.majorkernelpanic.streaming.video;

import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

public class VideoStream {
  private final ProjectionVideoSource mSource;
  private VideoQuality mQuality;

  public VideoStream(ProjectionVideoSource source) {
    mSource = source;
  }

  public void setVideoQuality(VideoQuality videoQuality) {
    mQuality = videoQuality;
  }

  public void start() {
    mSource.start(mQuality);
  }

  public void stop() {
    mSource.stop();
  }
}
