/* Stand-in for the streaming library's SessionBuilder: takes the session settings and builds sessions. */
package net.majorkernelpanic.streaming;

import android.content.Context;
import net.majorkernelpanic.streaming.video.VideoStream;
import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

public class SessionBuilder {
  private static final SessionBuilder sInstance = new SessionBuilder();
  private ProjectionVideoSource mVideoSource;

  public static SessionBuilder getInstance() {
    return sInstance;
  }

  /**
   * Context, encoders and orientation are ignored here; only the video source reaches built
   * sessions.
   */
  public SessionBuilder setContext(Context context) {
    return this;
  }

  /** 0 is no audio. */
  public SessionBuilder setAudioEncoder(int encoder) {
    return this;
  }

  /** 1 is H.264. */
  public SessionBuilder setVideoEncoder(int encoder) {
    return this;
  }

  public SessionBuilder setPreviewOrientation(int orientation) {
    return this;
  }

  public SessionBuilder setVideoSource(ProjectionVideoSource videoSource) {
    mVideoSource = videoSource;
    return this;
  }

  public Session build() {
    return new Session(new VideoStream(mVideoSource));
  }
}
