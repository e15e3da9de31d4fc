/*
 * Keeps one blocking, uncancelable spinner on screen, using a static reference to the instance
 * that is showing. show adds a new one only when that reference is empty; dismiss closes it and
 * clears the reference. The lifecycle methods keep the reference accurate when the fragment
 * manager recreates or destroys the dialog by itself.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;

/**
 * A blocking progress spinner. At most one is shown at a time.
 */
public class ProgressModalDialog extends DialogFragment {

    private static final String TAG = "ProgressModalDialog";

    /**
     * The one spinner believed visible, or null; it is shared by all callers and is the only thing
     * that blocks a second show.
     */
    private static ProgressModalDialog sShowing;

    /**
     * Shows the spinner unless one is already up. A null manager is ignored.
     */
    public static void show(FragmentManager fragmentManager) {
        if (fragmentManager == null || sShowing != null) {
            return;
        }
        sShowing = new ProgressModalDialog();
        // Back presses and outside touches cannot close it, so only dismiss removes it.
        sShowing.setCancelable(false);
        // The add is allowed even after state was saved, so a spinner requested late still
        // appears.
        fragmentManager.beginTransaction().add(sShowing, TAG).commitAllowingStateLoss();
    }

    /**
     * Hides the spinner if one is up.
     */
    public static void dismiss(FragmentManager fragmentManager) {
        if (sShowing != null) {
            // Allows dismissal after state was saved; the reference is cleared so the next show
            // can add a new spinner.
            sShowing.dismissAllowingStateLoss();
            sShowing = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A style theme of 0 keeps the default theme for the no-title style.
        setStyle(STYLE_NO_TITLE, 0);
        // A spinner the fragment manager restored, for example after a rotation, is the one shown.
        if (savedInstanceState != null) {
            sShowing = this;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout from dialog_progress_modal is the spinner content.
        return inflater.inflate(R.layout.dialog_progress_modal, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A spinner that went away with its activity no longer blocks the next one.
        if (sShowing == this) {
            sShowing = null;
        }
    }
}
