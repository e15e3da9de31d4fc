/*
 * A java.util.Random whose package-private constructor lets only this package create and seed it.
 */
package com.lanravo.util;

import java.util.Random;

/**
 * The random number generator a game uses during a match. Every player of a match gets the same
 * seed, so each sees the same sequence.
 */
public class LanravoRandom extends Random {

    LanravoRandom(long seed) {
        super(seed);
    }
}
