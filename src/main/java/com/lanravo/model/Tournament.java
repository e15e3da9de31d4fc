/*
 * Describes a tournament with read-only fields plus its Rule list. syncCompleted is the one field
 * code can change after loading, through setSyncCompleted.
 */
package com.lanravo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The tournament a match belongs to, with its rules.
 */
public class Tournament {

    private String id;
    private String name;
    private boolean cash;
    private boolean synchronous;
    private boolean syncCompleted;
    /**
     * Starts as an empty list. getRules returns this same list rather than a copy, so a change a
     * caller makes to it shows in the tournament.
     */
    private List<Rule> rules = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCash() {
        return cash;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public boolean isSyncCompleted() {
        return syncCompleted;
    }

    public void setSyncCompleted(boolean syncCompleted) {
        this.syncCompleted = syncCompleted;
    }

    public List<Rule> getRules() {
        return rules;
    }

    /**
     * A named game rule, such as a time limit, that the game reads for the match.
     */
    public static class Rule {

        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
