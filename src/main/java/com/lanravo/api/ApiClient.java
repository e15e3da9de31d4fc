/*
 * Builds one Retrofit adapter and from it the service proxies for the game's server. All of them
 * share three per-request hooks: an endpoint that reads the API URL from preferences on every
 * call, an interceptor that adds the stored grant's access token, and a bridge that runs each
 * request on the shared OkHttp client. Because the URL and token are read at call time, a server
 * URL or grant stored after construction applies to the next request without rebuilding anything.
 */
package com.lanravo.api;

import android.content.Context;

import com.lanravo.Lanravo;
import com.lanravo.storage.LanravoPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedOutput;

/**
 * The REST services of the game's server. Every call goes to the server URL stored in
 * LanravoPreferences at the time of the call, with the signed-in user's bearer token, and its
 * JSON is written with {@link Lanravo#GSON} (underscore field names).
 */
@Singleton
public class ApiClient {

    private final LanravoApi mLanravoApi;
    private final UserApi mUserApi;
    private final OAuthApi mOAuthApi;
    private final Transactions mTransactions;

    @Inject
    public ApiClient(Context context, OkHttpClient httpClient) {
        final LanravoPreferences preferences = LanravoPreferences.instance(context);
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(new Endpoint() {
                    @Override
                    public String getUrl() {
                        // Read per request, so changing the stored URL redirects later calls
                        // through these same proxies.
                        return preferences.getApiUrl();
                    }

                    @Override
                    public String getName() {
                        return "lanravo";
                    }
                })
                .setClient(new OkHttp3Client(httpClient))
                .setConverter(new GsonConverter(Lanravo.GSON))
                .setRequestInterceptor(request -> {
                    OAuthApi.Grant grant = preferences.getGrant();
                    // With no grant, or one without a token, the request goes out without
                    // authorization, as the guest grant request does on a fresh device.
                    if (grant != null && grant.accessToken != null) {
                        request.addHeader("Authorization", "Bearer " + grant.accessToken);
                    }
                })
                .build();
        // The proxies are made once here, and the accessors always return these same instances.
        mLanravoApi = adapter.create(LanravoApi.class);
        mUserApi = adapter.create(UserApi.class);
        mOAuthApi = adapter.create(OAuthApi.class);
        mTransactions = new Transactions(adapter.create(PaymentApi.class));
    }

    public LanravoApi lanravo() {
        return mLanravoApi;
    }

    public UserApi user() {
        return mUserApi;
    }

    public OAuthApi oauth() {
        return mOAuthApi;
    }

    public Transactions transactions() {
        return mTransactions;
    }

    /**
     * The transaction services.
     */
    public static class Transactions {

        private final PaymentApi mPayment;

        Transactions(PaymentApi payment) {
            mPayment = payment;
        }

        public PaymentApi payment() {
            return mPayment;
        }
    }

    /**
     * Runs Retrofit's requests on the shared OkHttp 3 client.
     */
    static class OkHttp3Client implements Client {

        private final OkHttpClient mClient;

        OkHttp3Client(OkHttpClient client) {
            mClient = client;
        }

        @Override
        public Response execute(Request request) throws IOException {
            // Stays null for bodiless methods such as GET; OkHttp accepts a null body only for
            // methods that allow none.
            RequestBody body = null;
            TypedOutput output = request.getBody();
            if (output != null) {
                // The whole body is buffered in memory, so its byte length is known before
                // sending.
                Buffer buffer = new Buffer();
                output.writeTo(buffer.outputStream());
                body = RequestBody.create(MediaType.parse(output.mimeType()), buffer.readByteArray());
            }
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                    .url(request.getUrl())
                    .method(request.getMethod(), body);
            // Copied with addHeader, which keeps duplicates and order, including the interceptor's
            // Authorization header.
            for (Header header : request.getHeaders()) {
                builder.addHeader(header.getName(), header.getValue());
            }

            okhttp3.Response response = mClient.newCall(builder.build()).execute();
            List<Header> headers = new ArrayList<>();
            Headers responseHeaders = response.headers();
            // Response headers are copied pair by pair, so repeated names survive.
            for (int i = 0; i < responseHeaders.size(); i++) {
                headers.add(new Header(responseHeaders.name(i), responseHeaders.value(i)));
            }
            ResponseBody responseBody = response.body();
            // bytes() reads the body fully and closes it, so the connection is released before
            // Retrofit converts anything.
            byte[] bytes = responseBody.bytes();
            MediaType type = responseBody.contentType();
            // An empty body becomes null instead of an empty entity; a body without a content type
            // is treated as JSON.
            TypedByteArray input = bytes.length == 0 ? null
                    : new TypedByteArray(type != null ? type.toString() : "application/json", bytes);
            // Status and message pass through unchanged, and Retrofit then decides success or
            // failure from the code.
            return new Response(request.getUrl(), response.code(), response.message(), headers, input);
        }
    }
}
