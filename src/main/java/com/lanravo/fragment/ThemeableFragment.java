/*
 * Base for screens in the home content area. Subclasses supply a title and use shared helpers to
 * find views, show dialogs, push screens with slide animations, and apply the theme background.
 * The background comes from LanravoStyleManager as either a Drawable, which is set directly, or a
 * Uri, which Picasso loads into the view asynchronously.
 */
package com.lanravo.fragment;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.util.LanravoStyleManager;
import com.squareup.picasso.Picasso;

/**
 * A screen shown in HomeActivity's content area, with the theme's background and the helpers
 * its subclasses share.
 */
public abstract class ThemeableFragment extends Fragment {

    /** The screen title. */
    public abstract String getTitle();

    /** Puts the theme background (a drawable or an image URI) on the ImageView viewId in root. */
    protected void setupBackground(View root, int viewId) {
        ImageView backgroundView = (ImageView) byId(root, viewId);
        Object background = LanravoStyleManager.getBackground(getContext());
        // Any other type, including null, leaves the view's background unchanged.
        if (background instanceof Drawable) {
            backgroundView.setBackground((Drawable) background);
        } else if (background instanceof Uri) {
            Picasso.with(getContext()).load((Uri) background).into(backgroundView);
        }
    }

    protected View byId(View root, int id) {
        return root.findViewById(id);
    }

    protected void showDialog(DialogFragment dialog) {
        // Tags the dialog with its class's simple name, so every dialog of one class gets the same
        // tag.
        dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
    }

    /**
     * Pushes fragment as a new screen over this one, on the back stack only. It is not recorded for
     * HomeActivity.clearFragments, so a screen that clears those (WithdrawalCompleteFragment) stays
     * until it pops the back stack itself.
     */
    protected void navigateTo(Fragment fragment) {
        // The four animations are, in order: enter and exit for the push, then enter and exit for
        // the pop when going back.
        getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_qtr_left,
                        R.anim.slide_in_qtr_left, R.anim.slide_out_right)
                .replace(R.id.contents_container, fragment)
                .commit();
    }
}
