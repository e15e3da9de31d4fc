/*
 * Declares Retrofit asynchronous endpoints for the user: reading and editing the user, check-ins,
 * push tokens, password changes, and a match's heartbeat scores, final score, abort and result.
 * Each method returns void and hands the parsed body or a RetrofitError to its Callback. The
 * nested classes are the request bodies, serialized as JSON. Calls typed Callback<Response> give
 * back the raw response and leave the body unparsed.
 */
package com.lanravo.api;

import com.lanravo.model.Heartbeat;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;

import java.math.BigDecimal;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * User endpoints of the game's server. The signed-in user is the one of the bearer token.
 */
public interface UserApi {

    /**
     * Takes no user id; the server answers for the request's credentials, and VerifyEmailDialog
     * calls this to re-read the email-verification state.
     */
    @GET("/v1/user")
    void getUser(Callback<User> callback);

    @GET("/v1/users/{userId}/profile")
    void getUserProfile(@Path("userId") String userId, Callback<UserProfile> callback);

    @PATCH("/v1/users/{userId}")
    void updateUser(@Path("userId") String userId, @Body UserPatch patch, Callback<User> callback);

    /**
     * POST needs a body, so an empty DummyRequest is sent; the answer is read only as a raw
     * Response.
     */
    @POST("/v1/users/{userId}/checkins")
    void userCheckin(@Path("userId") String userId, @Body DummyRequest body, Callback<Response> callback);

    /**
     * Fills three path segments in parameter order: the user, then the match, then the player
     * within that match.
     */
    @POST("/v1/users/{userId}/matches/{matchId}/players/{playerId}/heartbeats")
    void createHeartbeatScore(@Path("userId") String userId, @Path("matchId") String matchId,
            @Path("playerId") String playerId, @Body HeartbeatScore body, Callback<Heartbeat> callback);

    @POST("/v1/users/{userId}/password")
    void updatePassword(@Path("userId") String userId, @Body PasswordChange body, Callback<User> callback);

    @POST("/v1/users/{userId}/push_tokens")
    void registerPushToken(@Path("userId") String userId, @Body PushToken body, Callback<Response> callback);

    /**
     * Submits the final score of the user's match; answers the match result.
     */
    @POST("/v1/users/{userId}/matches/{matchId}/score")
    void submitScore(@Path("userId") String userId, @Path("matchId") String matchId,
            @Body ScoreReport body, Callback<HashMap<String, Object>> callback);

    /**
     * Aborts the user's match (no score); answers the match result.
     */
    @POST("/v1/users/{userId}/matches/{matchId}/abort")
    void abortMatch(@Path("userId") String userId, @Path("matchId") String matchId,
            @Body DummyRequest body, Callback<HashMap<String, Object>> callback);

    /**
     * The match result; "scores_reported" is true once every player reported.
     */
    @GET("/v1/users/{userId}/matches/{matchId}/result")
    void getMatchResult(@Path("userId") String userId, @Path("matchId") String matchId,
            Callback<HashMap<String, Object>> callback);

    /**
     * A password change; a wrong current password answers an HTTP error.
     */
    class PasswordChange {
        public String currentPassword;
        public String newPassword;
    }

    /**
     * A device's push token.
     */
    class PushToken {
        public String token;
        public String platform;
    }

    /**
     * A final score.
     */
    class ScoreReport {
        /**
         * BigDecimal keeps the score's decimal digits exact instead of rounding them through a
         * double.
         */
        public BigDecimal score;
    }

    /**
     * An in-match score; sent as {"score": ..., "reported_at": ...}.
     */
    class HeartbeatScore {
        public BigDecimal score;
        public String reportedAt;
    }

    /**
     * An empty body for POSTs that carry nothing.
     */
    class DummyRequest {
    }

    /**
     * The user fields to change; null fields are left out.
     */
    class UserPatch {
        /**
         * This is the only field the patch can change.
         */
        public String username;
    }
}
