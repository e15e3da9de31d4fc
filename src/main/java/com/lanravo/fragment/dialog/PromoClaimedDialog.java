/*
 * Builds the congratulation alert for a claimed promo code from a PromoCode passed in the
 * arguments. The server title or a default heads it, and the message is the formatted code
 * followed by the optional description.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.lanravo.R;
import com.lanravo.model.PromoCode;

/**
 * Congratulates the player on a claimed promo code.
 */
public class PromoClaimedDialog extends DialogFragment {

    private static final String PROMO = "promo";

    public static PromoClaimedDialog newInstance(PromoCode promo) {
        PromoClaimedDialog dialog = new PromoClaimedDialog();
        Bundle args = new Bundle();
        // Stored as Serializable, so PromoCode must be serializable for the arguments to hold it.
        args.putSerializable(PROMO, promo);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PromoCode promo = (PromoCode) getArguments().getSerializable(PROMO);
        // Falls back to promo_claimed_title when the promo has no title of its own.
        String title = promo.getTitle() != null ? promo.getTitle() : getString(R.string.promo_claimed_title);
        String message = getString(R.string.promo_claimed_code, promo.getCode());
        if (promo.getDescription() != null) {
            // With code "ABC" and description "One free entry", the message is the formatted code
            // line, a newline, then "One free entry"; with no description only the code line is
            // shown.
            message += "\n" + promo.getDescription();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
