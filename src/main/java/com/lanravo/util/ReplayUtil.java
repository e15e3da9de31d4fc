package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.Tournament;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.rtsp.RtspClient;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.source.ProjectionVideoSource;

/**
 * Contains methods to check settings and start / stop live video streaming
 */

public class ReplayUtil {
    private static final String TAG = "ReplayUtil";
    private static RtspClient mClient;
    private static Activity mGameActivity;

    // Video stream
    private static Handler mHandler;
    private static Session mSession;
    private static ProjectionVideoSource mVideoSource;

    /**
     * Returns true if:
     * 1. Replay recording is enabled from placement settings
     * 2. This match has replay recording enabled
     * 3. Replay Settings are present
     *
     * @param gameActivity Current game activity
     * @param match Match
     * @param tournament Tournament for match
     * @return boolean - true if replays are recorded/uploaded
     */
    public static boolean isReplayRecordingEnabled(Activity gameActivity, Match match,
        Tournament tournament) {
        // A non-null client means a stream is already started, so this check also keeps
        // startReplay from opening a second one. Below API 21 streaming is refused outright.
        if (mClient != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final String message =
                mClient != null ? "Replay was already started" : "OS version does not support streaming";
            ContraUtils.log(TAG, "i", message);
            return false;
        }

        try {
            LanravoPreferences preferences = LanravoPreferences.instance(gameActivity.getApplicationContext());
            ReplaySettings replaySettings = preferences.getReplaySettings();
            final String replayRecordingSetting = preferences.getReplayRecordingSetting();

            // "alwaysOn" records whatever the match says, "alwaysOff" blocks recording, and any
            // other value defers to match.getRecordReplay(). A null setting throws and ends in the
            // catch as false. A null match does the same unless the setting is "alwaysOn".
            final boolean recordReplay = (replayRecordingSetting.equals("alwaysOn")) ||
                (match.getRecordReplay() && !replayRecordingSetting.equals("alwaysOff"));

            return replaySettings != null && tournament != null && match != null && recordReplay;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates a 'RtspClient' with the appropriate recording objects if replay
     * recording is enabled
     *
     * @param gameActivity Current game activity
     * @param match Match
     * @param tournament Tournament for match
     */
    public static void startReplay(Activity gameActivity, Match match, Tournament tournament) {
        if (!isReplayRecordingEnabled(gameActivity, match, tournament)) {
            return;
        }

        try {
            LanravoPreferences preferences = LanravoPreferences.instance(gameActivity.getApplicationContext());
            LanravoUserPreferences lanravoUserPref = LanravoUserPreferences.instance(gameActivity.getApplicationContext());
            ReplaySettings replaySettings = preferences.getReplaySettings();

            // The thread is created once and reused by every later replay. It is never quit here.
            if (mHandler == null) {
                // Create a handler thread for configuring and starting the RTSP session
                HandlerThread handlerThread = new HandlerThread("com.lanravo.sdk.replays");
                handlerThread.start();
                mHandler = new Handler(handlerThread.getLooper());
            }
            // The client is set here, on the caller's thread, so a second start finds it at once
            // and a stop that comes before the task below has run drops it.
            final RtspClient client = mClient = new RtspClient();
            // This runs on the replay thread, so exceptions thrown inside it, such as from a
            // non-numeric port, never reach the catch below; the post below catches them.
            Runnable startStream = (() -> {
                final Player player = match.getPlayerByUser(lanravoUserPref.getUser());
                // Without a player the client is dropped, so mClient is null again and a later
                // start is not blocked.
                if (player == null) {
                    ContraUtils.log(TAG, "e", "Could not find player in tournament");
                    mClient = null;
                    return;
                }
                ContraUtils.log(TAG, "d", "Replay player id: " + player.getId());

                Context context = gameActivity.getApplicationContext();
                mVideoSource = new ProjectionVideoSource(context, LanravoContext.getReplayResultCode(),
                        LanravoContext.getReplayResultData());
                VideoQuality videoQuality = new VideoQuality();

                DisplayMetrics metrics = new DisplayMetrics();
                gameActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

                // Calculate resolution: shorter side scaled to 384 px, both sides rounded to multiples of 16
                double largerSide =  Math.max(metrics.heightPixels, metrics.widthPixels);
                double smallerSide = Math.min(metrics.heightPixels, metrics.widthPixels);
                double targetVideoX = 384;
                // Example: a 1080x1920 screen gives 1920 * 384 / 1080 = 682.67, truncated to 682
                // and rounded to 43 * 16 = 688. The 384 side stays 24 * 16, so the video is
                // 384x688.
                double targetVideoY = (int) (largerSide * (targetVideoX / smallerSide));
                int videoX = (int) Math.round(targetVideoX / 16) * 16;
                int videoY = (int)Math.round(targetVideoY / 16) * 16;

                int orientation = gameActivity.getResources().getConfiguration().orientation;
                // The orientation the game is shown in decides, whichever orientation it requested.
                boolean isPortrait = orientation != Configuration.ORIENTATION_LANDSCAPE;
                // Portrait puts the shorter side on X, landscape puts it on Y.
                videoQuality.resX = isPortrait ? Math.min(videoX, videoY) : Math.max(videoX, videoY);
                videoQuality.resY = isPortrait ? Math.max(videoX, videoY) : Math.min(videoX, videoY);
                videoQuality.framerate = replaySettings.getFrameRate();
                videoQuality.bitrate = replaySettings.getBitRate();

                // No audio, H.264 video from the screen projection source
                mSession = SessionBuilder.getInstance().setContext(gameActivity.getApplicationContext())
                        .setAudioEncoder(0).setVideoEncoder(1).setPreviewOrientation(1)
                        .setVideoSource(mVideoSource).build();
                mSession.getVideoTrack().setVideoQuality(videoQuality);

                client.setSession(mSession);
                client.setCredentials(replaySettings.getLogin(), replaySettings.getPassword());
                client.setServerAddress(replaySettings.getHost(), Integer.parseInt(replaySettings.getPort()));
                // The path is the application name followed by the player id, so each player gets
                // a separate stream path.
                client.setStreamPath("/" + replaySettings.getApplicationName() + "/" + player.getId());
                // Transport mode: 0 for UDP, 1 for TCP
                client.setTransportMode(!"udp".equals(replaySettings.getNetworkProtocol()) ? 1 : 0);
                // A client that a stop has dropped in the meantime is not started.
                synchronized (ReplayUtil.class) {
                    if (client == mClient) client.startStream();
                }
            });
            // post returns at once, so the stream starts on the replay thread after this method
            // has returned. A failure there drops the client as the catch below does.
            mHandler.post(() -> {
                try {
                    startStream.run();
                } catch (Exception e) {
                    ContraUtils.log(TAG, "e", e, "Could not start replay");
                    stopReplay();
                }
            });
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Could not start replay");
            // Clears any fields set before the failure so the next start is not blocked by
            // mClient.
            stopReplay();
        }
    }

    /**
     * Stops live video streaming and ends the streaming session if it exists
     */
    public static synchronized void stopReplay() {
        try {
            if (mClient != null) {
                mClient.stopStream();
            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Could not stop replay");
        } finally {
            // These are cleared in finally so a failed stopStream still leaves the state ready for
            // a new startReplay. The handler thread is kept.
            mClient = null;
            mSession = null;
            mVideoSource = null;
        }
    }

}
