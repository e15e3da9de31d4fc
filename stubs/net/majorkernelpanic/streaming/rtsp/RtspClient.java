/*
 * Stand-in for the streaming library's RtspClient: streams a session to an RTSP replay server.
 * No RTSP is spoken here; it keeps the server settings and the streaming state, and starts and
 * stops the session's video track.
 */
package net.majorkernelpanic.streaming.rtsp;

import net.majorkernelpanic.streaming.Session;

public class RtspClient {
  private Session mSession;
  private String mUsername;
  private String mHost;
  private int mPort;
  private String mPath;
  private int mTransportMode;
  private boolean mStreaming;

  public void setSession(Session session) {
    mSession = session;
  }

  public void setCredentials(String username, String password) {
    // The password is dropped in this stub, unlike libstreaming's RtspClient, which keeps it to
    // answer the server's RTSP authentication.
    mUsername = username;
  }

  public void setServerAddress(String host, int port) {
    mHost = host;
    mPort = port;
  }

  public void setStreamPath(String path) {
    mPath = path;
  }

  /** 0 is UDP, 1 is TCP. */
  public void setTransportMode(int mode) {
    mTransportMode = mode;
  }

  public synchronized void startStream() {
    mStreaming = true;
    mSession.getVideoTrack().start();
  }

  public synchronized void stopStream() {
    mStreaming = false;
    mSession.getVideoTrack().stop();
  }
}
