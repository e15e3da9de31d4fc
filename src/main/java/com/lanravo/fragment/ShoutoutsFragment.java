/*
 * Shows the shoutouts title with no details; newInstance sets no arguments, and none are read.
 */
package com.lanravo.fragment;

import com.lanravo.R;

/**
 * The shoutouts (taunts) purchase screen.
 */
public class ShoutoutsFragment extends TitledHomeFragment {

    public static ShoutoutsFragment newInstance() {
        return new ShoutoutsFragment();
    }

    @Override
    public String getTitle() {
        return getString(R.string.shoutouts_title);
    }
}
