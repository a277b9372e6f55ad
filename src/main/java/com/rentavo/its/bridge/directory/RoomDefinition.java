/*
 * Holds one room: its id, display text, a place type, a password flag and a normalized set of
 * identities allowed into it.
 */
package com.rentavo.its.bridge.directory;

import com.rentavo.its.bridge.security.UserIdentity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class RoomDefinition {
  public final String id;
  public final String name;
  public final String category;
  public final String description;
  public final int placeType;
  public final boolean requiresPassword;

  // Trimmed, lower-cased identities allowed into the room.
  private final Set<String> allowedIdentities;

  /**
   * Rooms built this way never require a password.
   */
  public RoomDefinition(String id, String name, String category, String description, int placeType,
      Collection<String> allowedIdentities) {
    this(id, name, category, description, placeType, allowedIdentities, false);
  }

  public RoomDefinition(String id, String name, String category, String description, int placeType,
      Collection<String> allowedIdentities, boolean requiresPassword) {
    this.id = id;
    this.name = name;
    this.category = category;
    this.description = description;
    this.placeType = placeType;
    this.requiresPassword = requiresPassword;
    // Blank identities are dropped, and entries that differ only in case or surrounding spaces
    // collapse into one.
    HashSet<String> normalized = new HashSet<String>();
    for (String identity : allowedIdentities) if (!identity.trim().isEmpty()) {
      normalized.add(identity.trim().toLowerCase(Locale.ROOT));
    }
    this.allowedIdentities = Collections.unmodifiableSet(normalized);
  }

  /**
   * Returns the stored unmodifiable set itself.
   */
  Set<String> copyPermittedIdentities() { return allowedIdentities; }

  public boolean allowsAuthenticatedUser(UserIdentity identity) {
    // The id is lower-cased but not trimmed, so "Bob" matches a stored "bob" while " Bob" does
    // not.
    return identity != null && allowedIdentities.contains(identity.id.toLowerCase(Locale.ROOT));
  }
}
