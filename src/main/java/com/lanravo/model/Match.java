/*
 * Models a match with its tournament and players, with lookups for its rules and for a given
 * user's player. It is passed through Parcels as one JSON string written and read with
 * Lanravo.GSON, so every field survives the trip as long as Gson can serialize it.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.Lanravo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A match as the server sends it, with its tournament and players. It travels in intents as its
 * JSON form.
 */
public class Match implements Parcelable {

    private String id;
    private Tournament tournament;
    /**
     * Starts as an empty list for a match built with the default constructor.
     */
    private List<Player> players = new ArrayList<>();
    /**
     * Whether the match should record a replay, as sent by the server.
     */
    private boolean recordReplay;

    public String getId() {
        return id;
    }

    public Tournament getTournament() {
        return tournament;
    }

    public List<Player> getPlayers() {
        return players;
    }

    public boolean getRecordReplay() {
        return recordReplay;
    }

    /**
     * The rules of the match's tournament; empty without a tournament.
     */
    public List<Tournament.Rule> getRules() {
        // Returns an empty list with no tournament, so callers can loop over the result without a
        // null check.
        return tournament != null ? tournament.getRules() : Collections.<Tournament.Rule>emptyList();
    }

    /**
     * Returns the player in this match for the given user, or null.
     */
    public Player getPlayerByUser(User user) {
        // Also covers a null players list, which the JSON form can produce.
        if (user == null || players == null) {
            return null;
        }
        for (Player player : players) {
            // A user with a null id matches no player; with user id "u1", the first player whose
            // userId is "u1" is returned.
            if (user.getId() != null && user.getId().equals(player.getUserId())) {
                return player;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object goes as one JSON string; createFromParcel parses it back with the same
        // Gson instance, so both sides must stay in step.
        dest.writeString(Lanravo.GSON.toJson(this));
    }

    public static final Creator<Match> CREATOR = new Creator<Match>() {
        @Override
        public Match createFromParcel(Parcel source) {
            // Builds a new Match from the JSON string, not from the Parcel's fields one by one.
            return Lanravo.GSON.fromJson(source.readString(), Match.class);
        }

        @Override
        public Match[] newArray(int size) {
            return new Match[size];
        }
    };
}
