/*
 * Shows the friends title on TitledHomeFragment's layout, with no details.
 */
package com.lanravo.fragment;

import com.lanravo.R;

/**
 * The friends screen.
 */
public class FriendsFragment extends TitledHomeFragment {

    @Override
    public String getTitle() {
        return getString(R.string.friends_title);
    }
}
