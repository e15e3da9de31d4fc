/*
 * Static view helpers: a thin wrapper around findViewById, and a call that asks the window's input
 * method manager to close the soft keyboard.
 */
package com.lanravo.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * View lookup and the soft keyboard.
 */
public class ViewUtils {

    public static View byId(View root, int id) {
        return root.findViewById(id);
    }

    /** Hides the soft keyboard of view's window. */
    public static void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard even when it was shown explicitly.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
