/*
 * Read-only snapshot of the signed-in user. There are no setters, so fresh balances or counts come
 * only from a new User built from newer data.
 */
package com.lanravo.model;

/**
 * The signed-in user as the server returns it; stored as JSON by LanravoUserPreferences.
 */
public class User {

    private String id;
    private String username;
    private String email;
    private boolean emailVerified;
    private boolean canUpdateUsername;
    /**
     * Cash and bonus are two separate double balances; no total is computed here.
     */
    private double cashBalance;
    private double bonusBalance;
    private int unreadSupportMessageCount;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean getCanUpdateUsername() {
        return canUpdateUsername;
    }

    public double getCashBalance() {
        return cashBalance;
    }

    public double getBonusBalance() {
        return bonusBalance;
    }

    public int getUnreadSupportMessageCount() {
        return unreadSupportMessageCount;
    }
}
