/*
 * Immutable authenticated user: a required non-blank id, and a display name that falls back to the
 * id when null.
 */
package com.rentavo.its.bridge.security;

public final class UserIdentity {
    public final String id;
    public final String displayName;

    public UserIdentity(String id, String displayName) {
        if (id == null || id.trim().isEmpty()) throw new IllegalArgumentException("Authenticated identity is required");
        this.id = id;
        this.displayName = displayName == null ? id : displayName;
    }
}
