/*
 * Builds the avatar picker or the profile editor from its arguments: the layout to inflate, the
 * layout's background drawable, and an edit-profile flag that chooses the title. onCreateView
 * inflates whatever layout id it was given, so that layout must contain a TextView with id
 * pick_avatar_title. Without it, the lookup returns null and setting the title fails.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;

/**
 * The avatar picker, drawn with the given layout and background; in edit-profile mode it is the
 * profile editor.
 */
public class PickAvatarFragment extends BaseHomeFragment {

    private static final String LAYOUT_ID = "layoutId";
    private static final String BACKGROUND_ID = "backgroundId";
    private static final String EDIT_PROFILE = "editProfile";

    public static PickAvatarFragment newInstance(@LayoutRes int layoutId, @DrawableRes int backgroundId,
            boolean isEditProfile) {
        PickAvatarFragment fragment = new PickAvatarFragment();
        Bundle args = new Bundle();
        args.putInt(LAYOUT_ID, layoutId);
        args.putInt(BACKGROUND_ID, backgroundId);
        args.putBoolean(EDIT_PROFILE, isEditProfile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        // The same flag chooses the title: true gives edit_profile_title, false gives
        // pick_avatar_title.
        return getString(getArguments().getBoolean(EDIT_PROFILE)
                ? R.string.edit_profile_title : R.string.pick_avatar_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(getArguments().getInt(LAYOUT_ID), container, false);
        root.setBackgroundResource(getArguments().getInt(BACKGROUND_ID));
        ((TextView) byId(root, R.id.pick_avatar_title)).setText(getTitle());
        return root;
    }
}
