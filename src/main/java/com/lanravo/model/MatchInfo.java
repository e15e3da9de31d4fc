/*
 * Flattens a tournament and a match into fixed public fields, which stay empty or false when
 * either input is missing.
 */
package com.lanravo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What the game may know about the current match: its id, its tournament and its players.
 */
public class MatchInfo {

    public final String matchId;
    public final String tournamentId;
    public final String tournamentName;
    public final boolean isCash;
    public final boolean isSynchronous;
    public final List<Player> players;

    /**
     * Either argument may be null; the matching fields then stay empty.
     */
    public MatchInfo(Tournament tournament, Match match) {
        matchId = match != null ? match.getId() : null;
        // A copy of the list, so later changes to the match's list do not reach this object; the
        // Player objects themselves are shared.
        players = match != null ? new ArrayList<>(match.getPlayers()) : new ArrayList<Player>();
        tournamentId = tournament != null ? tournament.getId() : null;
        tournamentName = tournament != null ? tournament.getName() : null;
        // With no tournament both flags are false, not left unknown.
        isCash = tournament != null && tournament.isCash();
        isSynchronous = tournament != null && tournament.isSynchronous();
    }
}
