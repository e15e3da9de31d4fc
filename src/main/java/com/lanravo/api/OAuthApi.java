/*
 * Declares the two ways to obtain a Grant from the server, as a new guest or with a username and
 * password; both deliver it asynchronously to the callback.
 */
package com.lanravo.api;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * OAuth of the game's server.
 */
public interface OAuthApi {

    /**
     * Creates a guest user and answers its grant.
     */
    @POST("/oauth/guest")
    void createGuestGrant(@Body UserApi.DummyRequest body, Callback<Grant> callback);

    /**
     * Signs in with username and password and answers the user's grant (HTTP 401 when wrong).
     */
    @POST("/oauth/token")
    void createPasswordGrant(@Body PasswordGrantRequest body, Callback<Grant> callback);

    /**
     * Username and password of a sign-in.
     */
    class PasswordGrantRequest {
        public String username;
        public String password;
    }

    /**
     * The tokens of a signed-in user. The access token goes out as the bearer token of each call.
     */
    class Grant {
        public String accessToken;
        public String refreshToken;
        /**
         * The id of the user the tokens belong to; the example builds the path
         * /v1/users/{id}/profile from it.
         */
        public String userId;
    }
}
