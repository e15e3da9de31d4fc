/*
 * Declares the game-level REST calls as asynchronous Retrofit methods, each delivering its parsed
 * result or a failure to the given callback; createEvent posts one analytics event as its body.
 */
package com.lanravo.api;

import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

/**
 * Game-level endpoints of the game's server.
 */
public interface LanravoApi {

    @GET("/v1/settings")
    void getSettings(Callback<SettingCell[]> callback);

    @GET("/v1/replay_settings")
    void getReplaySettings(Callback<ReplaySettings> callback);

    @GET("/v1/mopub_ad_units")
    void getMoPubUnits(Callback<MoPubAdUnits[]> callback);

    @POST("/v1/events")
    void createEvent(@Body AnalyticsEvent event, Callback<Response> callback);

    /**
     * One analytics event: its name, string attributes and numeric metrics.
     */
    class AnalyticsEvent {
        public String name;
        public String sessionId;
        public String userId;
        /**
         * A plain string, so its time format is whatever the caller writes.
         */
        public String createdAt;
        public Map<String, String> attributes;
        public Map<String, Double> metrics;
    }
}
