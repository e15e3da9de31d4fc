/*
 * Holds one address-book contact and converts a list of them into a React Native bridge array for
 * JS. createContact sets every field; asWritableArray turns each contact into a map, and
 * putStrings turns the optional phone and email arrays into JS arrays or nulls.
 */
package com.lanravo.model;

import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

/**
 * A contact from the device's address book, as handed to JS.
 */
public class Contact {

    private String fullName;
    private String firstName;
    private String lastName;
    private String[] phoneNumbers;
    private String[] emails;
    /**
     * The address book's id for this contact, passed through to JS unchanged.
     */
    private String contactId;

    /**
     * The arrays are null when the contact has no phone numbers or no emails.
     */
    public static Contact createContact(String fullName, String firstName, String lastName,
            @Nullable String[] phoneNumbers, @Nullable String[] emails, String contactId) {
        // The fields are assigned directly, so the arrays passed in are kept, not copied.
        Contact contact = new Contact();
        contact.fullName = fullName;
        contact.firstName = firstName;
        contact.lastName = lastName;
        contact.phoneNumbers = phoneNumbers;
        contact.emails = emails;
        contact.contactId = contactId;
        return contact;
    }

    /**
     * One map per contact with the keys fullName, firstName, lastName, phoneNumbers, emails (arrays,
     * or null) and contactId.
     */
    public static WritableArray asWritableArray(List<Contact> contacts) {
        // An empty list gives an empty array.
        WritableArray array = Arguments.createArray();
        for (Contact contact : contacts) {
            WritableMap map = Arguments.createMap();
            // Each key is always present in the map, even when its value is null.
            map.putString("fullName", contact.fullName);
            map.putString("firstName", contact.firstName);
            map.putString("lastName", contact.lastName);
            putStrings(map, "phoneNumbers", contact.phoneNumbers);
            putStrings(map, "emails", contact.emails);
            map.putString("contactId", contact.contactId);
            array.pushMap(map);
        }
        return array;
    }

    /**
     * A null array becomes an explicit null under the key, while an empty array becomes an empty
     * JS array, so JS can tell no data from zero entries.
     */
    private static void putStrings(WritableMap map, String key, @Nullable String[] values) {
        if (values == null) {
            map.putNull(key);
            return;
        }
        WritableArray array = Arguments.createArray();
        for (String value : values) {
            array.pushString(value);
        }
        map.putArray(key, array);
    }
}
