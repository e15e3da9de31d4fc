/*
 * Builds the achievements screen from a badge-count map passed as a Serializable argument under
 * MenuDrawerFragment.BADGE_COUNTS, and shows it as key: value lines under the title.
 */
package com.lanravo.fragment;

import android.os.Bundle;

import com.lanravo.R;

import java.util.HashMap;

/**
 * The achievements screen with the drawer's badge counts (keys TROPHIES, HELP and maybe CHAT).
 */
public class AchievementsFragment extends TitledHomeFragment {

    public static AchievementsFragment newInstance(HashMap<String, Integer> badgeCounts) {
        AchievementsFragment fragment = new AchievementsFragment();
        Bundle args = new Bundle();
        args.putSerializable(MenuDrawerFragment.BADGE_COUNTS, badgeCounts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.achievements_title);
    }

    @Override
    protected String getDetails() {
        // When newInstance got a null map, the details are an empty string rather than a failure.
        HashMap<?, ?> badgeCounts =
                (HashMap<?, ?>) getArguments().getSerializable(MenuDrawerFragment.BADGE_COUNTS);
        return badgeCounts != null ? describe(badgeCounts) : "";
    }
}
