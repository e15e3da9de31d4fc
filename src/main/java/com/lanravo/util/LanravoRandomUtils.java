/*
 * Keeps one seeded generator per match and builds a new one whenever a different match object is
 * passed in, so callers share one sequence within a match.
 */
package com.lanravo.util;

import com.lanravo.model.Match;

/**
 * Holds the random number generator of the current match.
 */
public class LanravoRandomUtils {

    private static LanravoRandomUtils sInstance;

    private final Match mMatch;
    private final LanravoRandom mRandom;

    private LanravoRandomUtils(Match match) {
        mMatch = match;
        // The seed comes from the match id, so every player of the match gets the same sequence.
        // Without a match the generator is seeded from the clock.
        long seed = match != null && match.getId() != null ? match.getId().hashCode() : System.nanoTime();
        mRandom = new LanravoRandom(seed);
    }

    /**
     * Returns the instance for this match; a new match gets a freshly seeded generator.
     */
    public static synchronized LanravoRandomUtils getInstance(Match match) {
        // Compared by reference, so another Match object for the same match still rebuilds the
        // generator and restarts the sequence from the start.
        if (sInstance == null || sInstance.mMatch != match) {
            sInstance = new LanravoRandomUtils(match);
        }
        return sInstance;
    }

    public LanravoRandom getRandom() {
        return mRandom;
    }
}
