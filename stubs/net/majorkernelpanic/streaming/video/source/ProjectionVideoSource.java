/* Stand-in for the streaming library's ProjectionVideoSource: the screen-capture (media projection) source. */
package net.majorkernelpanic.streaming.video.source;

import android.content.Context;
import android.content.Intent;

public class ProjectionVideoSource {
  /** The result code and data are what the screen-capture permission activity returned. */
  public ProjectionVideoSource(Context context, int resultCode, Intent resultData) {
  }
}
