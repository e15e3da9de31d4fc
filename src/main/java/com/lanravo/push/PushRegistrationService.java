/*
 * Sends the device's Firebase push token to the server for the signed-in user. The one-argument
 * overload reads the current token and hands it to the two-argument one. That overload looks up
 * the stored user, builds the request body and posts it with a new ApiClient. The outcome is only
 * logged and is not retried.
 */
package com.lanravo.push;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import retrofit.SkillzError;
import retrofit.client.Response;

/**
 * Registers this device's push token with the server for the stored user.
 */
public class PushRegistrationService {

    private static final String TAG = "PushRegistration";

    /**
     * Registers the install's current push token, when there is one.
     */
    public static void register(Context context) {
        // getToken can still be null right after install, before Firebase has produced a token;
        // then nothing is sent.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            register(context, token);
        }
    }

    /**
     * Sends the token for the stored user; without a stored user there is no one to register it for.
     */
    public static void register(Context context, String token) {
        User user = LanravoUserPreferences.instance(context).getUser();
        // Without a stored user the call just returns. The token is not kept anywhere, so a later
        // call has to register it again.
        if (user == null) {
            return;
        }
        UserApi.PushToken body = new UserApi.PushToken();
        body.token = token;
        body.platform = "android";
        // Its own client, so a game may register before the SDK's graph exists.
        new ApiClient(context, LanravoApplicationDelegate.getOkHttpClient()).user().registerPushToken(user.getId(), body,
                new LanravoCallback<Response>(context, false) {
                    @Override
                    public void success(Response response) {
                        // Both outcomes are only logged; no caller learns the result.
                        ContraUtils.log(TAG, "d", "Push token registered");
                    }

                    @Override
                    public void failure(SkillzError error) {
                        ContraUtils.log(TAG, "e", "Push token registration failed");
                    }
                });
    }
}
