/*
 * Changes the signed-in user's password through the user API. submit checks locally that the new
 * password is nonempty and matches its confirmation, then locks the form and sends the current and
 * new passwords with the stored user's id. On success the saved credential for that username, if
 * any, gets the new password and the dialog closes; on failure the form is unlocked with an error.
 * The fields are set in onCreateView and used by submit, so submit relies on the view existing.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Changes the signed-in user's password: the current one, the new one and its confirmation. A
 * saved account keeps working with the new password.
 */
public class UpdatePasswordDialog extends DialogFragment {

    /**
     * The three form fields: current password, new password and confirmation, in that order.
     */
    private EditText mCurrent;
    private EditText mNew;
    private EditText mConfirm;
    private TextView mError;
    private View mProgress;
    private Button mSubmit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_account_form, container, false);
        ((TextView) view.findViewById(R.id.account_form_title)).setText(R.string.skz_my_account_password);
        mCurrent = view.findViewById(R.id.account_form_field_one);
        mNew = view.findViewById(R.id.account_form_field_two);
        mConfirm = view.findViewById(R.id.account_form_field_three);
        // Masks the current password's input.
        mCurrent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mCurrent.setHint(R.string.skz_current_password_hint);
        mNew.setHint(R.string.skz_new_password_hint);
        mConfirm.setHint(R.string.skz_confirm_password_hint);
        mError = view.findViewById(R.id.account_form_error);
        mProgress = view.findViewById(R.id.account_form_progress);
        view.findViewById(R.id.account_form_cancel).setOnClickListener(v -> dismiss());
        mSubmit = view.findViewById(R.id.account_form_submit);
        mSubmit.setOnClickListener(v -> submit());
        return view;
    }

    private void submit() {
        final String newPassword = mNew.getText().toString();
        // Checks only that the new password is nonempty and matches; for example, new "abc" with
        // confirmation "abd" shows the mismatch error and sends nothing.
        if (newPassword.isEmpty() || !newPassword.equals(mConfirm.getText().toString())) {
            mError.setText(R.string.skz_passwords_do_not_match);
            return;
        }
        mError.setText(null);
        mProgress.setVisibility(View.VISIBLE);
        // Disabling submit keeps a second request from starting while this one runs.
        mSubmit.setEnabled(false);
        UserApi.PasswordChange change = new UserApi.PasswordChange();
        change.currentPassword = mCurrent.getText().toString();
        change.newPassword = newPassword;
        // The id of the user kept in preferences selects which account's password changes; the
        // username is reused in the callback.
        final User user = LanravoUserPreferences.instance(getActivity()).getUser();
        LanravoApplicationDelegate.getApiClient().user().updatePassword(user.getId(), change, new Callback<User>() {
            @Override
            public void success(User updated, Response response) {
                // Uses the progress view's context so this step does not depend on the fragment
                // still being attached.
                AccountAuthController controller = AccountAuthController.getInstance(mProgress.getContext());
                // Only a credential already saved for this username is updated, so a user who
                // never saved the account gets no new entry.
                if (controller.getUserCredential(user.getUsername()) != null) {
                    controller.saveAccount(user.getUsername(), newPassword);
                }
                // The callback may come after the dialog was closed; UI work and dismiss run only
                // while the fragment is still attached.
                if (isAdded()) {
                    Toast.makeText(getActivity(), R.string.skz_password_update_successful, Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Unlocks the form so the user can correct the input and try again.
                if (isAdded()) {
                    mProgress.setVisibility(View.GONE);
                    mSubmit.setEnabled(true);
                    mError.setText(R.string.skz_password_update_failed);
                }
            }
        });
    }
}
