/*
 * Shows the stored user's email with close and continue buttons. Continue fetches the user again
 * through UserApi.getUser and saves the result before deciding what to do. An unverified email or
 * a failed request only changes the message text, so the user can press continue again.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks the user to verify their email. Continue fetches the user and stores it; once its email is
 * verified this closes and tells the target fragment, if it is a VerifyEmailListener. Shown as a
 * dialog or pushed as a screen.
 */
public class VerifyEmailDialog extends DialogFragment {

    /** Told once the stored user's email is verified. */
    public interface VerifyEmailListener {
        void onEmailVerified();
    }

    private TextView mMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_verify_email, container, false);
        mMessage = view.findViewById(R.id.verify_email_message);
        User user = LanravoUserPreferences.instance(getActivity()).getUser();
        mMessage.setText(getString(R.string.skz_verify_email_message, user.getEmail()));
        view.findViewById(R.id.verify_email_close).setOnClickListener(v -> close());
        view.findViewById(R.id.verify_email_continue).setOnClickListener(v -> checkVerified());
        return view;
    }

    private void checkVerified() {
        LanravoApplicationDelegate.getApiClient().user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The response can arrive after the fragment is detached; returning early keeps
                // getActivity() and getString from being used on a detached fragment.
                if (!isAdded()) {
                    return;
                }
                // Saved even when the email is still unverified, so the stored user matches the
                // latest server answer.
                LanravoUserPreferences.instance(getActivity()).updateUser(user);
                if (user.isEmailVerified()) {
                    // The target is fetched before close(), and its listener is called only after
                    // the screen has been dismissed or popped.
                    Fragment target = getTargetFragment();
                    close();
                    if (target instanceof VerifyEmailListener) {
                        ((VerifyEmailListener) target).onEmailVerified();
                    }
                } else {
                    mMessage.setText(getString(R.string.skz_verify_email_not_verified, user.getEmail()));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAdded()) {
                    // A failed request leaves the stored user unchanged and only reports the
                    // failure in the message.
                    mMessage.setText(R.string.skz_verify_email_check_failed);
                }
            }
        });
    }

    /** Dismisses the dialog, or leaves the screen when it was pushed. */
    private void close() {
        // getShowsDialog is true when the screen was opened with show() and false when it was
        // added as a screen; popBackStack expects that screen to have been added to the back
        // stack.
        if (getShowsDialog()) {
            dismiss();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
