/*
 * Asks for a runtime permission by adding a headless RequestFragment to the current activity, with
 * the permission and dialog texts in its arguments and the observer in a field. The fragment asks
 * when it is first created. When the answer arrives, it offers the app's settings if the player
 * has blocked the question, removes itself and tells the observer. hasPermission checks against
 * the application context and needs no fragment.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Runtime permissions. A request goes through a headless fragment of the current activity, so the
 * system's answer reaches the fragment (through the activity's super call) and then the observer,
 * without taking the activity's own permission listener.
 */
@Singleton
public class PermissionUtils {

    private static final String TAG = "PermissionRequest";

    private final Context mContext;
    /**
     * Read at request time, so the request goes to whichever activity is current then; it must be
     * a FragmentActivity or the cast fails.
     */
    private final Provider<Activity> mCurrentActivity;

    @Inject
    public PermissionUtils(Context context, @Named("Current") Provider<Activity> currentActivity) {
        mContext = context;
        mCurrentActivity = currentActivity;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission from the current activity. If the player has turned the question off
     * ("don't ask again"), a dialog with the title and explanation offers the app's settings.
     */
    public void requestPermission(String permission, String title, String explanation,
            String settingsButtonText, PermissionObserver observer) {
        RequestFragment fragment = new RequestFragment();
        Bundle args = new Bundle();
        args.putString("permission", permission);
        args.putString("title", title);
        args.putString("explanation", explanation);
        args.putString("settings", settingsButtonText);
        fragment.setArguments(args);
        // Held in a plain field, not in the arguments, so a recreated fragment has no observer.
        fragment.mObserver = observer;
        ((FragmentActivity) mCurrentActivity.get()).getSupportFragmentManager().beginTransaction()
                .add(fragment, TAG).commitAllowingStateLoss();
    }

    public interface PermissionObserver {
        void onPermissionResult(String permission, boolean granted);
    }

    /**
     * Requests the permission when first created and removes itself once answered.
     */
    public static class RequestFragment extends Fragment {

        /**
         * Only this fragment's own requests reach its callback, so one fixed code is enough.
         */
        private static final int REQUEST_CODE = 1;

        PermissionObserver mObserver;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only on first creation; a fragment restored from saved state doesn't ask again.
            if (savedInstanceState == null) {
                requestPermissions(new String[] {getArguments().getString("permission")}, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                @NonNull int[] grantResults) {
            String permission = getArguments().getString("permission");
            // An empty grantResults, which the system returns when the request is interrupted,
            // counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // After a denial, false here means the system won't show its prompt again, so the
            // settings dialog is the only way left to grant it.
            if (!granted && !shouldShowRequestPermissionRationale(permission)) {
                showSettingsDialog();
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // Null after recreation, and then the answer goes unreported.
            if (mObserver != null) {
                mObserver.onPermissionResult(permission, granted);
            }
        }

        private void showSettingsDialog() {
            Activity activity = getActivity();
            // The positive button opens this app's details page in system settings; cancel only
            // closes the dialog.
            new AlertDialog.Builder(activity)
                    .setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("explanation"))
                    .setPositiveButton(getArguments().getString("settings"), (dialog, which) ->
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null))))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
