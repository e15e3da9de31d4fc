/*
 * Holds a user's id, username and avatar URL, with no accessors.
 */
package com.lanravo.model;

/**
 * Public profile of a user, fetched by user id.
 */
public class UserProfile {

    private String id;
    private String username;
    private String avatarUrl;
}
