/*
 * One-method callback that hands a changed username to whoever is listening.
 */
package com.lanravo.util;

/**
 * Receives the new username the user submits.
 */
public interface UsernameInfoUpdateListener {
    void updateUsername(String username);
}
