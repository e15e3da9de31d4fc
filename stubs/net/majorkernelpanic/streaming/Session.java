/* Stand-in for the streaming library's Session: one audio/video session, built by SessionBuilder. */
package net.majorkernelpanic.streaming;

import net.majorkernelpanic.streaming.video.VideoStream;

public class Session {
  private final VideoStream mVideoStream;

  Session(VideoStream videoStream) {
    mVideoStream = videoStream;
  }

  public VideoStream getVideoTrack() {
    return mVideoStream;
  }
}
