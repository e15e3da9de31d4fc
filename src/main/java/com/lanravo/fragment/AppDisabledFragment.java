/*
 * Shows a dialog with a string-resource message and a retry button. It is not cancelable, so back
 * presses and outside taps do not close it. The message id is kept in the arguments, while the
 * retry listener is a plain field set by newInstance.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;

/**
 * Blocks the SDK with a message while it cannot run, with a retry button.
 */
public class AppDisabledFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    private View.OnClickListener mRetryListener;

    /**
     * @param messageResId the message shown
     * @param retry called on each press of the retry button; the screen stays up
     */
    public static AppDisabledFragment newInstance(@StringRes int messageResId, View.OnClickListener retry) {
        AppDisabledFragment fragment = new AppDisabledFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageResId);
        fragment.setArguments(args);
        // The listener is not in the Bundle. If the fragment is recreated from saved state, this
        // field is null, and retry presses then do nothing because of the null check below.
        fragment.mRetryListener = retry;
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_disabled, container, false);
        TextView message = view.findViewById(R.id.app_disabled_message);
        message.setText(getArguments().getInt(ARG_MESSAGE));
        view.findViewById(R.id.app_disabled_retry).setOnClickListener(button -> {
            if (mRetryListener != null) {
                mRetryListener.onClick(button);
            }
        });
        return view;
    }
}
