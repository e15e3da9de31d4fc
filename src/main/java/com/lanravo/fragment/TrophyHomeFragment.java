/*
 * Shows the trophy title on TitledHomeFragment's layout, with no details.
 */
package com.lanravo.fragment;

import com.lanravo.R;

/**
 * The current user's trophies.
 */
public class TrophyHomeFragment extends TitledHomeFragment {

    @Override
    public String getTitle() {
        return getString(R.string.trophy_home_title);
    }
}
