/*
 * Shows a trophies title, with a details line formatted from the user id read from the ".userID"
 * argument.
 */
package com.lanravo.fragment;

import com.lanravo.R;

/**
 * Another user's trophies; the user id comes under the ".userID" argument.
 */
public class GeneralTrophiesFragment extends TitledHomeFragment {

    private static final String USER_ID = ".userID";

    @Override
    public String getTitle() {
        return getString(R.string.general_trophies_title);
    }

    @Override
    protected String getDetails() {
        return getString(R.string.trophies_user_id, getArguments().getString(USER_ID));
    }
}
