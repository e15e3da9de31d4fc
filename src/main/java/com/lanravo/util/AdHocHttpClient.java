/*
 * Makes synchronous GET requests that reuse cached content through ETags stored per URL in the SDK
 * preferences. A stored ETag goes out as If-None-Match, and a 200 answer's ETag replaces it. Any
 * I/O or URL failure becomes a synthetic 404 answer, so callers only ever handle a Response.
 */
package com.lanravo.util;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.PreferencesManager;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Synchronous conditional downloads: the stored ETag of a URL goes out as If-None-Match, and the
 * ETag of a 200 answer is stored for the next request.
 */
public class AdHocHttpClient {

    /**
     * Building a Response requires a request, so synthetic 404 answers use this URL when no valid
     * one is available.
     */
    private static final String NOT_FOUND_URL = "http://localhost/";

    private final OkHttpClient mClient;

    public AdHocHttpClient(OkHttpClient client) {
        mClient = client;
    }

    /**
     * Never returns null and never throws: a failed request gives a 404 answer from
     * {@link #defaultResponse(String)}.
     */
    public Response get(String url) {
        // The preferences come from the application delegate, so its graph must be built before
        // the first call.
        PreferencesManager.LanravoManager preferences = LanravoApplicationDelegate.getLanravoPreferencesManager();
        try {
            // url throws IllegalArgumentException for a string OkHttp cannot parse, such as one
            // without http or https. The catch turns that into a 404 that names NOT_FOUND_URL.
            Request.Builder builder = new Request.Builder().url(url);
            // Keyed by the exact URL string, so the same resource with a different query string
            // has its own ETag.
            String eTag = preferences.getETag(url);
            if (eTag != null) {
                // A server still holding that version answers 304 with no body. The stored ETag
                // stays, and the caller receives the 304.
                builder.header("If-None-Match", eTag);
            }
            // execute blocks until the answer arrives, so call this off the main thread.
            Response response = mClient.newCall(builder.build()).execute();
            // Only a 200 carrying an ETag header updates the stored value; a 304 or an error
            // leaves it unchanged.
            if (response.code() == HttpURLConnection.HTTP_OK && response.header("ETag") != null) {
                preferences.setETag(url, response.header("ETag"));
            }
            // The caller owns this answer and must close its body.
            return response;
        } catch (IOException | IllegalArgumentException e) {
            // The answer names the requested URL when it is a valid one, so its ETag is the one dropped.
            return defaultResponse(HttpUrl.parse(url) != null ? url : NOT_FOUND_URL, String.valueOf(e.getMessage()));
        }
    }

    /**
     * A 404 answer with an empty body, for a resource that could not be fetched.
     */
    public Response defaultResponse(String message) {
        // Always names NOT_FOUND_URL as the request.
        return defaultResponse(NOT_FOUND_URL, message);
    }

    private Response defaultResponse(String url, String message) {
        // For example, a timeout with message "timeout" gives code 404, that message and an empty
        // text/plain body. A null exception message arrives here as the string "null".
        return new Response.Builder()
                .request(new Request.Builder().url(url).build())
                .protocol(Protocol.HTTP_1_1)
                .code(HttpURLConnection.HTTP_NOT_FOUND)
                .message(message)
                .body(ResponseBody.create(MediaType.parse("text/plain"), ""))
                .build();
    }
}
