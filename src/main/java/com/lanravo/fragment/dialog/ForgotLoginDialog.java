/*
 * Declares only the callback the forgotten-login dialog's host implements.
 */
package com.lanravo.fragment.dialog;

import android.support.v4.app.DialogFragment;

/**
 * The forgotten-login dialog; its host learns through ResetPasswordListener that a reset was sent.
 */
public class ForgotLoginDialog extends DialogFragment {

    /**
     * The host is told once a password reset request has gone out.
     */
    public interface ResetPasswordListener {
        void resetPasswordRequestSent();
    }
}
