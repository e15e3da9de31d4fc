package com.lanravo.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lanravo.R;

/**
 * The sign-in dialog.
 */
public class SignInFragment extends DialogFragment {

  private static final String TAG = "SignInFragment";

  public static void show(FragmentManager fragmentManager) {
    new SignInFragment().show(fragmentManager, TAG);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.sign_in_title)
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
