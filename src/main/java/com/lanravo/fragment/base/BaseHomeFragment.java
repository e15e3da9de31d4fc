/*
 * Extends the themed fragment base with helpers that home screens share: wiring a click on a found
 * view, showing and hiding the single app-wide progress spinner through ProgressModalDialog's
 * static slot, and short toasts. Calls to showProgressModal and hideProgressModal should come in
 * pairs, since only one spinner is tracked.
 */
package com.lanravo.fragment.base;

import android.view.View;
import android.widget.Toast;

import com.lanravo.fragment.ThemeableFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;

/**
 * A home screen with click lookup, the blocking progress modal and short toasts on top of
 * ThemeableFragment's helpers (getTitle, byId, showDialog, navigateTo, setupBackground).
 */
public abstract class BaseHomeFragment extends ThemeableFragment {

    /** Finds the view id in root and sets its click listener. */
    protected View byIdWithClick(View root, int id, View.OnClickListener listener) {
        // The same view comes back so the caller can keep configuring it after attaching the
        // listener.
        View view = byId(root, id);
        view.setOnClickListener(listener);
        return view;
    }

    protected void showProgressModal() {
        // Does nothing while a spinner is already up, so nested show calls still need only one
        // hide.
        ProgressModalDialog.show(getFragmentManager());
    }

    /** Safe to call twice or after detach: ProgressModalDialog ignores a null manager. */
    protected void hideProgressModal() {
        ProgressModalDialog.dismiss(getFragmentManager());
    }

    protected void placeholderToast(String message) {
        // Shown on the fragment's current activity as context.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
