/*
 * Reports match results to the server and keeps a small preferences file with the user and match
 * ids of the match in progress. setPendingMatch writes it when a match starts, and a later
 * session's abortPendingMatch aborts whatever is still stored. Submits and aborts run on the main
 * thread after a delay, and one shared callback passes the answers to the listener.
 * fetchSyncScores stores the server's match result for areScoresReported to read.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;

import java.math.BigDecimal;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sends match results to the server and remembers the match in progress, so a match left
 * unreported by an earlier session can be aborted.
 */
@Singleton
public class ReportScoreManager {

    private static final String TAG = "ReportScoreManager";
    private static final String PREFS_NAME = "lanravo_pending_match";
    private static final String USER_ID = "userId";
    private static final String MATCH_ID = "matchId";
    /**
     * A key in the server's match result, not in the preferences file.
     */
    private static final String SCORES_REPORTED = "scores_reported";

    /**
     * Told when the scores of a match are in, and of the server's answer to a submit or abort.
     * Implementations override the methods they need.
     */
    public interface ReportScoreListener {
        default void onScoresReported() {
        }

        /**
         * The server's answer, or null when the request failed.
         */
        default void onReportResult(HashMap result) {
        }
    }

    private final UserApi mUserApi;
    /**
     * Kept on disk, so an unreported match is still found after the process restarts.
     */
    private final SharedPreferences mPendingMatch;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until a fetch succeeds; setPendingMatch resets it, so a new match never sees the
     * previous one's answer.
     */
    private HashMap<String, Object> mSyncResult;

    @Inject
    public ReportScoreManager(Context context, UserApi userApi) {
        mUserApi = userApi;
        mPendingMatch = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Remembers the match that is starting until its score is reported.
     */
    public void setPendingMatch(User user, Match match) {
        mSyncResult = null;
        mPendingMatch.edit().putString(USER_ID, user.getId()).putString(MATCH_ID, match.getId()).apply();
    }

    public void clearPendingMatch() {
        mPendingMatch.edit().clear().apply();
    }

    /**
     * Aborts the match an earlier session started and never reported.
     */
    public void abortPendingMatch(Activity activity) {
        String userId = mPendingMatch.getString(USER_ID, null);
        String matchId = mPendingMatch.getString(MATCH_ID, null);
        // Only acts when both ids are stored; with nothing pending it does nothing.
        if (userId != null && matchId != null) {
            ContraUtils.log(TAG, "i", "Aborting unreported match " + matchId);
            mUserApi.abortMatch(userId, matchId, new UserApi.DummyRequest(), resultCallback(null));
            // Cleared right after sending, before the server answers, so a failed abort isn't
            // tried again next session.
            clearPendingMatch();
        }
    }

    /**
     * Submits the score after the delay; the listener gets the server's answer.
     */
    public void submit(User user, Match match, BigDecimal score, ReportScoreListener listener, int delayMs) {
        UserApi.ScoreReport report = new UserApi.ScoreReport();
        report.score = score;
        // Ids and score are captured now, but the request starts after delayMs; even 0 waits for
        // the next main-loop turn.
        mHandler.postDelayed(() -> mUserApi.submitScore(user.getId(), match.getId(), report,
                resultCallback(listener)), delayMs);
    }

    /**
     * Aborts the match after the delay; the listener gets the server's answer.
     */
    public void abort(User user, Match match, ReportScoreListener listener, int delayMs) {
        mHandler.postDelayed(() -> mUserApi.abortMatch(user.getId(), match.getId(),
                new UserApi.DummyRequest(), resultCallback(listener)), delayMs);
    }

    /**
     * True once the last fetched result of the sync match says every player reported.
     */
    public boolean areScoresReported() {
        // False for a missing key or a non-Boolean value such as the string "true".
        return mSyncResult != null && Boolean.TRUE.equals(mSyncResult.get(SCORES_REPORTED));
    }

    /**
     * Fetches the result of the current sync match; {@link #areScoresReported()} reads the answer.
     */
    public void fetchSyncScores(Activity activity) {
        User user = LanravoUserPreferences.instance(activity).getUser();
        Match match = LanravoContext.getCurrentMatch();
        if (user == null || match == null) {
            return;
        }
        mUserApi.getMatchResult(user.getId(), match.getId(), new Callback<HashMap<String, Object>>() {
            @Override
            public void success(HashMap<String, Object> result, Response response) {
                // Only success replaces the result; a failed fetch keeps the previous one.
                mSyncResult = result;
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", "Fetching sync scores failed: " + error.getMessage());
            }
        });
    }

    /**
     * The listener may be null; failures are always logged, and the listener gets null so it can
     * tell a failure from an answer.
     */
    private Callback<HashMap<String, Object>> resultCallback(ReportScoreListener listener) {
        return new Callback<HashMap<String, Object>>() {
            @Override
            public void success(HashMap<String, Object> result, Response response) {
                if (listener != null) {
                    listener.onReportResult(result);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", "Reporting the match failed: " + error.getMessage());
                if (listener != null) {
                    listener.onReportResult(null);
                }
            }
        };
    }
}
