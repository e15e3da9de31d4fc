/*
 * Shows the help title on TitledHomeFragment's layout, with no details.
 */
package com.lanravo.fragment;

import com.lanravo.R;

/**
 * The help center.
 */
public class HelpFragment extends TitledHomeFragment {

    @Override
    public String getTitle() {
        return getString(R.string.help_title);
    }
}
