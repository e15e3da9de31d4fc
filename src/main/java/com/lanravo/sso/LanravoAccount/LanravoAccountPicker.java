/*
 * Shows the accounts saved on this device in a single-choice dialog and reports the user's choice
 * through a callback. The list comes from AccountAuthController each time the dialog opens. Each
 * label and its account share an index, so the tapped position picks the matching account. The
 * handler runs once: with the chosen account, or with null when the dialog is cancelled.
 */
package com.lanravo.sso.LanravoAccount;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.lanravo.R;
import com.lanravo.sso.AccountAuthController;

import java.util.List;

/**
 * Lets the user pick one of the accounts saved on this device.
 */
public class LanravoAccountPicker {

    /** Receives the picked account, or null when the picker is dismissed. */
    public interface AccountPickerHandler {
        void completion(LanravoAccount pickedAccount);
    }

    public static void displayAccountPicker(Context context, final AccountPickerHandler handler) {
        // Labels are built in list order, so "which" in the click listener indexes this same list.
        // An empty list gives a dialog with no rows, which can only be cancelled.
        final List<LanravoAccount> accounts = AccountAuthController.getInstance(context).getAccounts();
        String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts.get(i).getName();
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.skz_account_picker_title)
                .setItems(names, (dialog, which) -> handler.completion(accounts.get(which)))
                .setOnCancelListener(dialog -> handler.completion(null))
                .show();
    }
}
