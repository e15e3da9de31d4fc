/*
 * Models a match participant. It can be built from a React Native bridge map, where a missing key
 * leaves the field null. It is parceled, like Match, as one JSON string made with Lanravo.GSON and
 * read back from that string.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;
import com.lanravo.Lanravo;

/**
 * A player of a match: the user who plays and the player's score.
 */
public class Player implements Parcelable {

    private String id;
    private String userId;
    private String username;
    /**
     * Boxed so that an absent score stays null instead of becoming 0.
     */
    private Double score;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Builds a player from a map sent by the React home screen (keys id, userId, username, score).
     */
    public static Player createFromReadableMap(ReadableMap map) {
        Player player = new Player();
        // Each key is checked first, so a map without it gives a null field instead of an error.
        player.id = map.hasKey("id") ? map.getString("id") : null;
        player.userId = map.hasKey("userId") ? map.getString("userId") : null;
        player.username = map.hasKey("username") ? map.getString("username") : null;
        // A map with "score": 12 gives 12.0; a map with no score key gives null.
        player.score = map.hasKey("score") ? map.getDouble("score") : null;
        return player;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the whole player as one JSON string; the CREATOR below parses that string back
        // into a Player.
        dest.writeString(Lanravo.GSON.toJson(this));
    }

    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel source) {
            return Lanravo.GSON.fromJson(source.readString(), Player.class);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };
}
