/*
 * Collects a new username and passes it to an outside UsernameInfoUpdateListener, which does the
 * actual update. Submitting shows progress and disables the button; the listener must call
 * killProgress to let the user submit again. setUpdateListener must be called before submit, or
 * nothing happens.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.util.UsernameInfoUpdateListener;

/**
 * Takes a new username and hands it to the update listener, showing progress until the listener
 * calls killProgress.
 */
public class UpdateUsernameDialog extends DialogFragment {

    /**
     * Set from outside; while null, submit ignores the press.
     */
    private UsernameInfoUpdateListener mListener;
    private View mProgress;
    private Button mSubmit;

    public void setUpdateListener(UsernameInfoUpdateListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_account_form, container, false);
        ((TextView) view.findViewById(R.id.account_form_title)).setText(R.string.skz_my_account_username);
        final EditText username = view.findViewById(R.id.account_form_field_one);
        username.setHint(R.string.skz_new_username_hint);
        // Only the first form field is used, so the other two are hidden.
        view.findViewById(R.id.account_form_field_two).setVisibility(View.GONE);
        view.findViewById(R.id.account_form_field_three).setVisibility(View.GONE);
        mProgress = view.findViewById(R.id.account_form_progress);
        view.findViewById(R.id.account_form_cancel).setOnClickListener(v -> dismiss());
        mSubmit = view.findViewById(R.id.account_form_submit);
        mSubmit.setOnClickListener(v -> {
            String name = username.getText().toString().trim();
            // A blank or all-space name, or a missing listener, leaves the form unchanged with no
            // error shown.
            if (!name.isEmpty() && mListener != null) {
                mProgress.setVisibility(View.VISIBLE);
                mSubmit.setEnabled(false);
                // The form stays locked until killProgress runs, whether the update worked or not.
                mListener.updateUsername(name);
            }
        });
        return view;
    }

    /** Hides the progress and lets the user submit again. */
    public void killProgress() {
        // Uses views set in onCreateView, so it must only be called after the view was created.
        mProgress.setVisibility(View.GONE);
        mSubmit.setEnabled(true);
    }
}
