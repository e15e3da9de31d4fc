/*
 * Decides from its launch extras whether the player may go on. Startup errors take precedence over
 * the emulator flag, and either one hides the guest button, leaving the screen a dead end.
 * Otherwise a tap runs two chained requests: a guest grant, then the user that grant belongs to.
 * Each success stores its result, and only after both does the home screen replace this one; any
 * failure shows the server-down message and lets the player tap again.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.OAuthApi;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * First screen for a player without an account on this device. It lists the start-up errors or
 * the emulator notice it was started with; otherwise the player enters as a guest and goes on to
 * the home screen.
 */
public class WelcomeActivity extends Activity {

    /**
     * Intent extra: ArrayList of integration errors that keep the SDK from starting.
     */
    public static final String STARTUP_ERRORS = "com.lanravo.sdk.STARTUP_ERRORS";

    /**
     * Intent extra: set when the device is an emulator.
     */
    public static final String EMULATOR_ERROR = "com.lanravo.sdk.EMULATOR_ERROR";

    private TextView mMessage;
    private Button mGuestButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        mMessage = findViewById(R.id.welcome_message);
        mGuestButton = findViewById(R.id.welcome_guest_button);

        ArrayList<String> errors = getIntent().getStringArrayListExtra(STARTUP_ERRORS);
        // An empty list counts as no errors and falls through to the emulator check.
        if (errors != null && !errors.isEmpty()) {
            // The heading string is followed by one error per line.
            mMessage.setText(getString(R.string.skz_welcome_startup_errors) + "\n" + TextUtils.join("\n", errors));
            mGuestButton.setVisibility(View.GONE);
        } else if (getIntent().hasExtra(EMULATOR_ERROR)) {
            mMessage.setText(R.string.skz_welcome_emulator);
            mGuestButton.setVisibility(View.GONE);
        } else {
            mGuestButton.setOnClickListener(view -> signInAsGuest());
        }
    }

    /**
     * Gets a guest grant and then the guest user from the server and stores both.
     */
    private void signInAsGuest() {
        // Disabled so a second tap cannot start another grant request while one is running; only a
        // failure turns it back on.
        mGuestButton.setEnabled(false);
        final ApiClient client = LanravoApplicationDelegate.getApiClient();
        client.oauth().createGuestGrant(new UserApi.DummyRequest(), new Callback<OAuthApi.Grant>() {
            @Override
            public void success(OAuthApi.Grant grant, Response response) {
                // The grant is stored first, because the user request is made with it.
                LanravoPreferences.instance(WelcomeActivity.this).setGrant(grant);
                // No user id is passed: the server answers for the token that the interceptor now
                // attaches.
                client.user().getUser(new Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        LanravoUserPreferences.instance(WelcomeActivity.this).updateUser(user);
                        openHome();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The grant stays stored even though the user could not be loaded; a retry
                        // asks for a new guest grant.
                        showServerDown();
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                showServerDown();
            }
        });
    }

    /**
     * The home screen takes over this screen's place, so its result still reaches the game that
     * started this one.
     */
    private void openHome() {
        Intent home = new Intent(this, HomeActivity.class);
        home.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(home);
        finish();
        // Called after startActivity and finish so the switch fades instead of using the default
        // transition.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    private void showServerDown() {
        mMessage.setText(R.string.skz_major_error_server_down);
        mGuestButton.setEnabled(true);
    }
}
