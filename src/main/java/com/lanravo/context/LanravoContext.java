/*
 * Holds SDK state in static fields, so it lasts for the process and every caller shares it without
 * locking. The current match and its tournament are always set and cleared together. The replay
 * fields keep the screen-capture result code and Intent until they are replaced.
 */
package com.lanravo.context;

import android.content.Intent;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;

/**
 * Process-wide state of the SDK: the match in progress with its tournament, and the cached
 * screen-capture permission used for replays.
 */
public class LanravoContext {

    private static Match sCurrentMatch;
    private static Tournament sCurrentTournament;
    /**
     * Stays 0 until setReplayPermissions is first called.
     */
    private static int sReplayResultCode;
    private static Intent sReplayResultData;

    /**
     * Makes the match, and its tournament, the ones in progress.
     */
    public static void setCurrentMatch(Match match) {
        sCurrentMatch = match;
        // Takes the tournament from the match so the two never disagree; a null match clears both.
        sCurrentTournament = match != null ? match.getTournament() : null;
    }

    public static Match getCurrentMatch() {
        return sCurrentMatch;
    }

    public static Tournament getCurrentTournament() {
        return sCurrentTournament;
    }

    public static void clearCurrentMatch() {
        sCurrentMatch = null;
        sCurrentTournament = null;
    }

    /**
     * Keeps the screen-capture consent so replays can start without asking again.
     */
    public static void setReplayPermissions(int resultCode, Intent data) {
        sReplayResultCode = resultCode;
        sReplayResultData = data;
    }

    public static int getReplayResultCode() {
        return sReplayResultCode;
    }

    public static Intent getReplayResultData() {
        return sReplayResultData;
    }
}
