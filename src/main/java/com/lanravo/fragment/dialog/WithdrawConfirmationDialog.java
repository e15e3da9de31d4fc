/*
 * Asks the user to confirm a withdrawal of a given amount, shown as preformatted text. Confirming
 * casts the target fragment to WithdrawConfirmationListener and calls it, so the caller must set a
 * target fragment that implements that interface before showing.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lanravo.R;

/**
 * Asks to confirm a withdrawal while bonus cash stays in the account. Confirming calls the target
 * fragment's WithdrawConfirmationListener.
 */
public class WithdrawConfirmationDialog extends DialogFragment {

    /**
     * Argument key for the amount text.
     */
    private static final String ARG_AMOUNT = ".amount";

    /** Receives the confirmation. */
    public interface WithdrawConfirmationListener {
        void onWithdrawConfirmed();
    }

    /**
     * The amount is a string already formatted for display and is placed into the message
     * unchanged.
     */
    public static WithdrawConfirmationDialog newInstance(String amount) {
        WithdrawConfirmationDialog dialog = new WithdrawConfirmationDialog();
        Bundle args = new Bundle();
        args.putString(ARG_AMOUNT, amount);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.skz_confirmation)
                .setMessage(getString(R.string.skz_withdraw_confirmation_message, getArguments().getString(ARG_AMOUNT)))
                .setPositiveButton(R.string.skz_confirmation, (dialog, which) ->
                        ((WithdrawConfirmationListener) getTargetFragment()).onWithdrawConfirmed())
                .setNegativeButton(R.string.skz_cancel, null)
                .create();
    }
}
