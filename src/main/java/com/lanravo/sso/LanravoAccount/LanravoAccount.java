/*
 * Immutable holder for a saved account's name, which the account picker shows as each list label.
 */
package com.lanravo.sso.LanravoAccount;

/**
 * An account saved on this device, known by its username.
 */
public class LanravoAccount {

    private final String mName;

    public LanravoAccount(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
