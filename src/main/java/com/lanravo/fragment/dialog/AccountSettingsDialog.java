/*
 * Builds the account settings alert with a title and a single OK button.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lanravo.R;

/**
 * The account settings screen: its title and a close button.
 */
public class AccountSettingsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null button listener still closes the dialog when OK is pressed, with no further
        // action.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_my_account_settings)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
