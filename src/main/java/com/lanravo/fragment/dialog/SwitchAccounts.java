/*
 * Reuses the shared account form layout to sign in as another user. On submit it clears any
 * earlier error, shows progress and disables the button, then calls LoginUtil. Success ends the
 * current user's chat and matchmaking and reports the log-out through LanravoModule, then
 * relaunches home after a delay. Failure restores the form and shows an error.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.util.LoginUtil;

/**
 * Signs in to another account with its username and password, saves it for switching and
 * relaunches home as that user.
 */
public class SwitchAccounts extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_account_form, container, false);
        ((TextView) view.findViewById(R.id.account_form_title)).setText(R.string.skz_my_account_switch);
        // Field one takes the username and field two the password; field three is hidden because
        // this form needs only two fields.
        final EditText username = view.findViewById(R.id.account_form_field_one);
        final EditText password = view.findViewById(R.id.account_form_field_two);
        username.setHint(R.string.skz_username_hint);
        password.setHint(R.string.skz_password_hint);
        view.findViewById(R.id.account_form_field_three).setVisibility(View.GONE);
        final TextView error = view.findViewById(R.id.account_form_error);
        final View progress = view.findViewById(R.id.account_form_progress);
        view.findViewById(R.id.account_form_cancel).setOnClickListener(v -> dismiss());
        final Button submit = view.findViewById(R.id.account_form_submit);
        submit.setOnClickListener(v -> {
            // Captured at click time so that the delayed relaunch still has the activity after
            // this dialog is gone.
            final FragmentActivity activity = getActivity();
            // Clears the previous failure message before each new attempt.
            error.setText(null);
            progress.setVisibility(View.VISIBLE);
            // Disabled until the login fails, which blocks a second submit while one is running.
            submit.setEnabled(false);
            // The username is trimmed of surrounding spaces; the password is sent exactly as
            // typed.
            LoginUtil.getInstance(activity).login(username.getText().toString().trim(), password.getText().toString(),
                    () -> {
                        // Runs on login success, before the relaunch.
                        LanravoModule.disconnectChat();
                        LanravoModule.sendUserLogOutCancelSyncMatchmaking();
                        LanravoModule.sendUserLogOutEvent();
                        // Same 300 ms as MyAccountFragment's switch, so the log-out messages go out first.
                        new Handler().postDelayed(() -> LoginUtil.launchHomeAfterSignInNoFtue(activity, true, true, true), 300);
                    },
                    () -> {
                        // On failure the spinner hides and the button is enabled again so the user
                        // can retry.
                        progress.setVisibility(View.GONE);
                        submit.setEnabled(true);
                        error.setText(R.string.skz_login_failed);
                    },
                    true);
        });
        return view;
    }
}
