/*
 * Refreshes the signed-in user from the server, stores it in user preferences and tells the JS
 * module to reload it; a failure is only logged.
 */
package com.lanravo.util;

import android.app.Activity;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoUserPreferences;

import retrofit.SkillzError;

/**
 * Helpers around the signed-in user.
 */
public class UserUtils {

    private static final String TAG = "UserUtils";

    /**
     * Fetches the user from the server, stores it and tells JS to reload it.
     */
    public static void updateUser(Activity activity) {
        LanravoApplicationDelegate.getApiClient().user().getUser(new LanravoCallback<User>(activity, false) {
            @Override
            public void success(User user) {
                LanravoUserPreferences.instance(activity).updateUser(user);
                // Runs after the store, so the module is only told once the new user is saved.
                LanravoModule.updateUser();
            }

            @Override
            public void failure(SkillzError error) {
                ContraUtils.log(TAG, "e", "Could not refresh the user");
            }
        });
    }
}
