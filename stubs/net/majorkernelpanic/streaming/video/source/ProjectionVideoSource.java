/*
 * Stand-in for the streaming library's ProjectionVideoSource: the screen-capture (media projection)
 * source. The game draws its frames for it: starting hands the game the encoder's input surface by
 * local broadcast, stopping tells the game to stop recording.
 */
package net.majorkernelpanic.streaming.video.source;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import net.majorkernelpanic.streaming.video.VideoQuality;

public class ProjectionVideoSource {
  private final Context mContext;
  /** The encoder's input, a surface over a texture here. */
  private Surface mSurface;

  /** The result code and data are what the screen-capture permission activity returned. */
  public ProjectionVideoSource(Context context, int resultCode, Intent resultData) {
    // Both arguments are dropped in this stub, whereas Android's
    // MediaProjectionManager.getMediaProjection needs this result code and data to start a screen
    // capture.
    mContext = context;
  }

  /** Hands the game the encoder's input surface and the video size. */
  public void start(VideoQuality quality) {
    mSurface = new Surface(new SurfaceTexture(0));
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(
        new Intent("com.lanravo.replay.recording.new_recording_surface").putExtra("surface", mSurface)
            .putExtra("surface_size", new Point(quality.resX, quality.resY)));
  }

  public void stop() {
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(
        new Intent("com.lanravo.replay.recording.stop_recording_service"));
  }
}
