/*
 * Reuses the SwitchAccounts dialog's view and only replaces its title with the sign-in title.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.dialog.SwitchAccounts;

/**
 * The sign-in dialog: the account form of SwitchAccounts under the sign-in title, signing in with
 * username and password.
 */
public class SignInFragment extends SwitchAccounts {

    private static final String TAG = "SignInFragment";

    /**
     * Shows the dialog under a fixed tag, so it can be found by that tag in the fragment manager.
     */
    public static void show(FragmentManager fragmentManager) {
        new SignInFragment().show(fragmentManager, TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Calls the parent first so the account form view exists; that view must contain
        // account_form_title, or the lookup below fails.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) view.findViewById(R.id.account_form_title)).setText(R.string.sign_in_title);
        return view;
    }
}
