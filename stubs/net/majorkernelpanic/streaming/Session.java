/* Stand-in for the streaming library's Session: one audio/video session, built by SessionBuilder. */
package net.majorkernelpanic.streaming;

import android.content.Context;
import net.majorkernelpanic.streaming.video.VideoStream;

public class Session {
  private final Context mContext;
  private final int mAudioEncoder;
  private final int mVideoEncoder;
  private final int mPreviewOrientation;
  private final VideoStream mVideoStream;
  private boolean mStreaming;

  Session(Context context, int audioEncoder, int videoEncoder, int previewOrientation,
      VideoStream videoStream) {
    mContext = context;
    mAudioEncoder = audioEncoder;
    mVideoEncoder = videoEncoder;
    mPreviewOrientation = previewOrientation;
    mVideoStream = videoStream;
  }

  public VideoStream getVideoTrack() {
    return mVideoStream;
  }

  public void start() {
    mStreaming = true;
  }

  public void stop() {
    mStreaming = false;
  }
}
