/*
 * Carries one push between the push service, the notification's tap intent and HomeActivity.
 * fromBundle builds it from the push data, and it crosses Intents as a Parcelable, so the write
 * and read order of its four strings must stay the same.
 */
package com.lanravo.push;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push notification from the server: its text and where tapping it leads. navigation is one of
 * "chat", "invite", "promo", "tournament", "leaderboard", "store", "trophies" or null.
 */
public class PushMessage implements Parcelable {

    public String title;
    public String message;
    public String navigation;
    /** Never null; "" when the push carries no link. */
    public String deepLinkUrl = "";

    public PushMessage() {
    }

    /**
     * Reads a push's data, sent with the keys "title", "message", "navigation" and "deepLinkUrl".
     */
    public static PushMessage fromBundle(Bundle data) {
        PushMessage push = new PushMessage();
        push.title = data.getString("title");
        push.message = data.getString("message");
        push.navigation = data.getString("navigation");
        // The two-argument getString returns "" when the key is missing or maps to null, which
        // keeps deepLinkUrl non-null. The other three fields stay null when absent.
        push.deepLinkUrl = data.getString("deepLinkUrl", "");
        return push;
    }

    /**
     * Reads the strings in the exact order writeToParcel writes them. Adding a field means adding
     * it at the same place in both methods.
     */
    protected PushMessage(Parcel in) {
        title = in.readString();
        message = in.readString();
        navigation = in.readString();
        deepLinkUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(navigation);
        dest.writeString(deepLinkUrl);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Android looks up this field by name to rebuild a PushMessage from a parcel, such as the
     * "pushMessage" extra of a tapped notification.
     */
    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            return new PushMessage(in);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
}
