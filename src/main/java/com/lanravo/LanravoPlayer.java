/*
 * Copies the current user's id and username into immutable fields for the game; when no user is
 * stored, both stay null.
 */
package com.lanravo;

import com.lanravo.model.User;

/**
 * Details of the current user as the game sees them.
 */
public class LanravoPlayer {

  public final String id;
  public final String displayName;

  /**
   * The user may be null when none is stored; the fields are then null.
   */
  public LanravoPlayer(User user) {
    id = user != null ? user.getId() : null;
    displayName = user != null ? user.getUsername() : null;
  }
}
