/*
 * Takes a Parcelable match and, optionally, a Parcelable list of players as arguments. It shows
 * the match id line and, below it, the players' usernames joined by " vs ".
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanravo.R;
import com.lanravo.model.Match;
import com.lanravo.model.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * The replay of a match, with its two players when given.
 */
public class WatchReplayFragment extends TitledHomeFragment {

    private static final String MATCH = "match";
    private static final String PLAYERS = "players";

    public static WatchReplayFragment newInstance(ArrayList<Player> players, Match match) {
        // Builds on the single-match factory and adds the players to the same arguments Bundle.
        WatchReplayFragment fragment = newInstance(match);
        fragment.getArguments().putParcelableArrayList(PLAYERS, players);
        return fragment;
    }

    public static WatchReplayFragment newInstance(Match match) {
        WatchReplayFragment fragment = new WatchReplayFragment();
        Bundle args = new Bundle();
        args.putParcelable(MATCH, match);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.watch_replay_title);
    }

    @Override
    protected String getDetails() {
        Match match = getArguments().getParcelable(MATCH);
        // A missing match shows an empty id instead of failing.
        String details = getString(R.string.watch_replay_match, match != null ? match.getId() : "");
        ArrayList<Player> players = getArguments().getParcelableArrayList(PLAYERS);
        if (players != null) {
            List<String> names = new ArrayList<>();
            for (Player player : players) {
                names.add(player.getUsername());
            }
            // For example, players named A and B give a second line "A vs B"; an empty list adds
            // an empty second line.
            details += "\n" + TextUtils.join(" vs ", names);
        }
        return details;
    }
}
