/*
 * Shows the replay beta title on TitledHomeFragment's layout, with no details.
 */
package com.lanravo.fragment;

import com.lanravo.R;

/**
 * The replay beta screen.
 */
public class ReplayBetaFragment extends TitledHomeFragment {

    @Override
    public String getTitle() {
        return getString(R.string.replay_beta_title);
    }
}
