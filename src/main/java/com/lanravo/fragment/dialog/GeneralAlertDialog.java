/*
 * Builds message alerts through static factories that reset class-wide state. The class-wide
 * listener and button flags are the handoff from the caller to the next alert shown, so calls must
 * go in the order newInstance, then the setters, then show. show copies the flags into the
 * fragment's arguments and the listener into the instance. onCreateDialog then builds the buttons
 * from those arguments and routes presses to that listener.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.lanravo.R;

/**
 * An alert with a message and an OK and/or Cancel button. The listener and button flags are set on
 * the class between newInstance and show; newInstance resets them to their defaults (no listener,
 * OK button only), so each alert sets them again for itself. show hands them to that alert.
 */
public class GeneralAlertDialog extends DialogFragment {

    private static final String TAG = "GeneralAlertDialog";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_RES_ID = "messageResId";
    private static final String ARG_BUTTON_TEXT = "buttonText";
    private static final String ARG_SHOW_CANCEL_BUTTON = "showCancelButton";
    private static final String ARG_SHOW_OK_BUTTON = "showOkButton";

    /**
     * Class-wide handoff values, read only by show; every create call overwrites them.
     */
    private static NoticeDialogListener sListener;
    private static boolean sShowCancelButton;
    private static boolean sShowOkButton;

    /**
     * This alert's own listener, taken from sListener when show runs, so a later newInstance for
     * another alert does not reach it.
     */
    private NoticeDialogListener mListener;

    /**
     * Receives the button presses of an alert.
     */
    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * One OK button with the default label and no title, cancelable.
     */
    public static GeneralAlertDialog newInstance(String message) {
        return create(null, message, 0, null, true);
    }

    public static GeneralAlertDialog newInstance(String title, String message, String buttonText) {
        return create(title, message, 0, buttonText, true);
    }

    /**
     * The string message goes through create first, which resets the flags, and only then are the
     * requested flags applied; newInstance("Quit?", true, true) therefore shows both Cancel and
     * OK.
     */
    public static GeneralAlertDialog newInstance(String message, boolean showCancelButton, boolean showOkButton) {
        GeneralAlertDialog dialog = create(null, message, 0, null, true);
        setButtons(showCancelButton, showOkButton);
        return dialog;
    }

    public static GeneralAlertDialog newInstance(@StringRes int messageResId, boolean showCancelButton,
            boolean showOkButton) {
        // Cancelable by default.
        return newInstance(messageResId, showCancelButton, showOkButton, true);
    }

    /**
     * @param cancelable whether back or an outside touch may close the alert without a button
     */
    public static GeneralAlertDialog newInstance(@StringRes int messageResId, boolean showCancelButton,
            boolean showOkButton, boolean cancelable) {
        GeneralAlertDialog dialog = create(null, null, messageResId, null, cancelable);
        setButtons(showCancelButton, showOkButton);
        return dialog;
    }

    /**
     * Common factory: clears the listener, restores the OK-only default and packs text into
     * arguments. A messageResId of 0 marks that the string message is used instead.
     */
    private static GeneralAlertDialog create(String title, String message, @StringRes int messageResId,
            String buttonText, boolean cancelable) {
        sListener = null;
        setButtons(false, true);
        GeneralAlertDialog dialog = new GeneralAlertDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_MESSAGE_RES_ID, messageResId);
        args.putString(ARG_BUTTON_TEXT, buttonText);
        dialog.setArguments(args);
        // With false, only a button press closes the alert.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    private static void setButtons(boolean showCancelButton, boolean showOkButton) {
        sShowCancelButton = showCancelButton;
        sShowOkButton = showOkButton;
    }

    public static void setListener(NoticeDialogListener listener) {
        sListener = listener;
    }

    public static void setShowCancelButton(boolean showCancelButton) {
        sShowCancelButton = showCancelButton;
    }

    public static void setShowOkButton(boolean showOkButton) {
        sShowOkButton = showOkButton;
    }

    /**
     * Shows the alert with the listener and button flags set on the class now.
     */
    public void show(FragmentManager fragmentManager) {
        // Copied at show time so that later class-wide changes, made for another alert, leave this
        // one alone.
        mListener = sListener;
        // Storing the flags in the arguments keeps them with the fragment, so onCreateDialog reads
        // the values captured here.
        getArguments().putBoolean(ARG_SHOW_CANCEL_BUTTON, sShowCancelButton);
        getArguments().putBoolean(ARG_SHOW_OK_BUTTON, sShowOkButton);
        show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A nonzero resource id wins over the string; newInstance("Hi") stores id 0, so "Hi" is
        // shown.
        String message = args.getInt(ARG_MESSAGE_RES_ID) != 0
                ? getString(args.getInt(ARG_MESSAGE_RES_ID)) : args.getString(ARG_MESSAGE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(message);
        // If both flags are false the alert has no buttons, and only a cancelable alert can then
        // be closed.
        if (args.getBoolean(ARG_SHOW_OK_BUTTON)) {
            String buttonText = args.getString(ARG_BUTTON_TEXT);
            // Without custom button text the positive button uses the skz_ok string.
            builder.setPositiveButton(buttonText != null ? buttonText : getString(R.string.skz_ok), (dialog, which) -> {
                // With no listener set, a press still closes the alert and nothing else happens.
                if (mListener != null) {
                    mListener.onDialogPositiveClick(this);
                }
            });
        }
        if (args.getBoolean(ARG_SHOW_CANCEL_BUTTON)) {
            builder.setNegativeButton(R.string.skz_cancel, (dialog, which) -> {
                if (mListener != null) {
                    mListener.onDialogNegativeClick(this);
                }
            });
        }
        return builder.create();
    }
}
