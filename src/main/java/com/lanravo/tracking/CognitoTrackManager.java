/*
 * Sends analytics events to the server as fire-and-forget calls. Each event carries a session id
 * held in this singleton and the id of the user stored in LanravoUserPreferences at send time.
 * startSession draws a new id, and HomeActivity's resume and pause send SESSION_RESUME and
 * SESSION_PAUSE under the current id. Failures are only logged.
 */
package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoApi;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Analytics: each tracked event (name, attributes, metrics) is posted to the game's server's
 * events path, tagged with the current session and user. HomeActivity's resume and pause are the
 * session's resume and pause.
 */
@Singleton
public class CognitoTrackManager implements HomeActivity.CognitoLifecycleOwner {

    private static final String TAG = "CognitoTrackManager";

    private final Context mContext;
    private final LanravoApi mLanravoApi;
    /**
     * Set at construction, so events sent before startSession still carry an id. startSession
     * replaces it.
     */
    private String mSessionId = UUID.randomUUID().toString();

    @Inject
    public CognitoTrackManager(Context context, LanravoApi lanravoApi) {
        mContext = context;
        mLanravoApi = lanravoApi;
    }

    /**
     * Starts a new session; later events carry its id.
     */
    public void startSession() {
        mSessionId = UUID.randomUUID().toString();
        trackEvent("SESSION_START");
    }

    public void trackEvent(String event) {
        // Sends the event with null attributes and metrics.
        trackEvent(event, null, null);
    }

    public void trackEvent(String event, Map<String, String> attributes, Map<String, Double> metrics) {
        LanravoApi.AnalyticsEvent body = new LanravoApi.AnalyticsEvent();
        body.name = event;
        body.sessionId = mSessionId;
        // The user is read from preferences for every event, so an event sent before any user is
        // stored goes out with a null userId.
        User user = LanravoUserPreferences.instance(mContext).getUser();
        body.userId = user != null ? user.getId() : null;
        // The send time on this device, not the time the server receives the event.
        body.createdAt = DateUtils.getPreciseUtcDatetimeAsString();
        body.attributes = attributes;
        body.metrics = metrics;
        // The call returns at once. Success is ignored and a failure is only logged, with no
        // retry, so a failed event is lost.
        mLanravoApi.createEvent(body, new Callback<Response>() {
            @Override
            public void success(Response response, Response ignored) {
            }

            @Override
            public void failure(RetrofitError error) {
                ContraUtils.log(TAG, "e", "Event " + event + " not sent: " + error.getMessage());
            }
        });
    }

    @Override
    public void onResumeSession() {
        trackEvent("SESSION_RESUME");
    }

    @Override
    public void onPauseSession() {
        trackEvent("SESSION_PAUSE");
    }
}
