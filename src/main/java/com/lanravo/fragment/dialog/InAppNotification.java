/*
 * Shows a push message as a banner fragment inside a container of the host activity. show adds it;
 * onCreateView fills in the title and text and schedules a timed dismiss. A tap or the timer both
 * end in the one dismiss method, which runs at most once and tells the host so it can continue.
 * The host activity must implement NotificationCallback, or the casts fail.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.push.PushMessage;

/**
 * A push message shown as a banner inside the host's container for a few seconds. Tapping it
 * navigates to the push's destination. Either way the host is told when it goes, so the next
 * queued one can show.
 */
public class InAppNotification extends Fragment {

    private static final String TAG = "InAppNotification";
    private static final String PUSH_MESSAGE = "pushMessage";
    /**
     * The banner stays 4000 ms, four seconds, unless tapped first.
     */
    private static final long DISPLAY_MS = 4000;

    /** Implemented by the host activity. */
    public interface NotificationCallback {
        void notificationDismissedEarly();

        void navigatePushMessage(PushMessage msg);
    }

    /**
     * Kept in a field because a new method reference is created each time this::dismiss is
     * evaluated; removeCallbacks only cancels the same Runnable that postDelayed queued.
     */
    private final Runnable mDismiss = this::dismiss;
    /**
     * Set by the first dismiss so that a tap followed by the timer, or the reverse, removes and
     * reports once.
     */
    private boolean mDismissed;

    public static InAppNotification newInstance(PushMessage message) {
        InAppNotification notification = new InAppNotification();
        Bundle args = new Bundle();
        args.putParcelable(PUSH_MESSAGE, message);
        notification.setArguments(args);
        return notification;
    }

    public static void show(InAppNotification notification, FragmentManager fragmentManager,
            @IdRes int containerId) {
        // Allows the add even after the activity has saved its state, so a push arriving then
        // still shows, at the cost of the fragment not being restored.
        fragmentManager.beginTransaction().add(containerId, notification, TAG).commitAllowingStateLoss();
    }

    private PushMessage getMessage() {
        // The message comes from the arguments, so it is still present if the fragment is
        // recreated.
        return getArguments().getParcelable(PUSH_MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.in_app_notification, container, false);
        ((TextView) root.findViewById(R.id.in_app_notification_title)).setText(getMessage().title);
        ((TextView) root.findViewById(R.id.in_app_notification_message)).setText(getMessage().message);
        // Navigation is requested first, then the banner is dismissed like a timeout.
        root.setOnClickListener(view -> {
            ((NotificationCallback) getActivity()).navigatePushMessage(getMessage());
            dismiss();
        });
        root.postDelayed(mDismiss, DISPLAY_MS);
        return root;
    }

    private void dismiss() {
        // Also returns once the fragment is no longer attached, since getView and getActivity are
        // needed below.
        if (mDismissed || !isAdded()) {
            return;
        }
        mDismissed = true;
        // Stops a pending timer so it cannot fire after a tap.
        getView().removeCallbacks(mDismiss);
        NotificationCallback callback = (NotificationCallback) getActivity();
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        // The host is told in both the tap case and the timeout case.
        callback.notificationDismissedEarly();
    }
}
