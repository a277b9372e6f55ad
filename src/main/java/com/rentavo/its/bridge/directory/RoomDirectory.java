/*
 * Room lookup contract for every directory. Per-session hooks default to no-ops, so a stateless
 * directory serves as its own session view.
 */
package com.rentavo.its.bridge.directory;

import com.rentavo.its.bridge.security.UserIdentity;

import java.util.List;

/** A source of rooms available to users. */
public interface RoomDirectory extends AutoCloseable {
  /** Returns a view for one browser session; by default the directory itself. */
  default RoomDirectory forBrowserSession() { return this; }
  /**
   * The session and membership hooks do nothing by default; only directories with per-session
   * state override them.
   */
  default void releaseBrowserSession() {}
  default void membershipClosed(String placeId) {}
  /**
   * By default, entering a room needs nothing beyond access to it.
   */
  default RoomDefinition requireRoomEntryAccess(UserIdentity identity, String roomId) {
    return requireRoomAccess(identity, roomId);
  }
  List<RoomDefinition> findAccessibleRooms(UserIdentity identity);
  RoomDefinition requireRoomAccess(UserIdentity identity, String roomId);
  /** Names the source of the room data. */
  default String getSourceName() { return "configured-catalog"; }
  /** Whether the directory can currently serve room decisions. */
  default boolean isReady() { return true; }
  /**
   * A no-op that declares no checked exception, so try-with-resources works without an override.
   */
  @Override default void close() {}
}
