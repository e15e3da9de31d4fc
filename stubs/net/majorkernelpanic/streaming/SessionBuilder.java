/* Stand-in for the streaming library's SessionBuilder: keeps the session settings and builds sessions. */
package net.majorkernelpanic.streaming;

import android.content.Context;
import net.majorkernelpanic.streaming.video.VideoStream;
import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

public class SessionBuilder {
  private static final SessionBuilder sInstance = new SessionBuilder();

  private Context mContext;
  private int mAudioEncoder;
  private int mVideoEncoder;
  private int mPreviewOrientation;
  private ProjectionVideoSource mVideoSource;

  public static SessionBuilder getInstance() {
    return sInstance;
  }

  public synchronized SessionBuilder setContext(Context context) {
    mContext = context;
    return this;
  }

  /** 0 is no audio. */
  public synchronized SessionBuilder setAudioEncoder(int encoder) {
    mAudioEncoder = encoder;
    return this;
  }

  /** 1 is H.264. */
  public synchronized SessionBuilder setVideoEncoder(int encoder) {
    mVideoEncoder = encoder;
    return this;
  }

  public synchronized SessionBuilder setPreviewOrientation(int orientation) {
    mPreviewOrientation = orientation;
    return this;
  }

  public synchronized SessionBuilder setVideoSource(ProjectionVideoSource videoSource) {
    mVideoSource = videoSource;
    return this;
  }

  public synchronized Session build() {
    return new Session(mContext, mAudioEncoder, mVideoEncoder, mPreviewOrientation,
        new VideoStream(mVideoSource));
  }
}
