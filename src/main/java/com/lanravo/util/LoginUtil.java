/*
 * Signs a user in through two chained calls: a password grant, then a fetch of the user once that
 * grant is stored. Only when both succeed is the user stored, the account optionally saved and
 * onSuccess run. If the user fetch fails, the grant read before the request is put back.
 * launchHomeAfterSignInNoFtue then marks the tutorials and replaces the current screen with a new
 * home screen.
 */
package com.lanravo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Signs a user in with username and password and relaunches home as that user.
 */
public class LoginUtil {

    @SuppressLint("StaticFieldLeak")
    private static LoginUtil sInstance;

    private final Context mContext;

    private LoginUtil(Context context) {
        // Only the application context is kept, so the static instance doesn't pin an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * The context counts only on the first call; later calls return the existing instance whatever
     * they pass.
     */
    public static synchronized LoginUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LoginUtil(context);
        }
        return sInstance;
    }

    /**
     * Gets the user's grant, stores it and the user, then runs onSuccess; any failure puts the
     * previous grant back and runs onFailure. With saveAccount the account is saved for switching.
     */
    public void login(String userName, final String credential, final Runnable onSuccess,
            final Runnable onFailure, final boolean saveAccount) {
        final LanravoPreferences preferences = LanravoPreferences.instance(mContext);
        // Read before the request so a failed user fetch can restore it.
        final OAuthApi.Grant previousGrant = preferences.getGrant();
        OAuthApi.PasswordGrantRequest request = new OAuthApi.PasswordGrantRequest();
        request.username = userName;
        request.password = credential;
        LanravoApplicationDelegate.getApiClient().oauth().createPasswordGrant(request, new Callback<OAuthApi.Grant>() {
            @Override
            public void success(OAuthApi.Grant grant, Response response) {
                // Stored before getUser, which takes no credentials of its own, so the new grant
                // must already be in place.
                preferences.setGrant(grant);
                LanravoApplicationDelegate.getApiClient().user().getUser(new Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        LanravoUserPreferences.instance(mContext).updateUser(user);
                        if (saveAccount) {
                            // Saved under the username the server returned, not the name that was
                            // typed.
                            AccountAuthController.getInstance(mContext).saveAccount(user.getUsername(), credential);
                        }
                        onSuccess.run();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        preferences.setGrant(previousGrant);
                        onFailure.run();
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // No grant was stored on this path, so there is nothing to restore.
                onFailure.run();
            }
        });
    }

    /**
     * Restarts home for the user just signed in, with the first-time experience marked seen and the
     * tutorials marked as given. The new home takes over the game's pending result.
     */
    public static void launchHomeAfterSignInNoFtue(Activity activity, boolean seenStoreTutorial,
            boolean seenMainTutorial, boolean seenCashTutorial) {
        LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(activity);
        userPreferences.setSeenFTUE(true);
        userPreferences.setSeenStoreTutorial(seenStoreTutorial);
        userPreferences.setSeenMainTutorial(seenMainTutorial);
        userPreferences.setSeenCashTutorial(seenCashTutorial);
        Intent intent = new Intent(activity, HomeActivity.class);
        // FORWARD_RESULT hands this screen's result target to the new home screen, so the result
        // still reaches the game that started the SDK.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        activity.startActivity(intent);
        activity.finish();
    }
}
