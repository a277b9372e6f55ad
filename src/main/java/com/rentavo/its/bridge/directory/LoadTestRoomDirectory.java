/*
 * Serves a fixed set of synthetic rooms for load runs, open only to identities of the form
 * "load-user-" followed by four digits.
 */
package com.rentavo.its.bridge.directory;

import com.rentavo.its.bridge.http.BridgeException;
import com.rentavo.its.bridge.security.UserIdentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LoadTestRoomDirectory implements RoomDirectory {
  private final List<RoomDefinition> rooms = new ArrayList<RoomDefinition>();

  public LoadTestRoomDirectory() { this(20); }
  /**
   * Accepts 1 to 64 rooms, with ids "load-room-1" to "load-room-N", no allowed identities and no
   * password.
   */
  public LoadTestRoomDirectory(int roomCount) {
    if (roomCount < 1 || roomCount > 64) {
      throw new IllegalArgumentException("Synthetic room count must be between 1 and 64");
    }
    for (int index = 1; index <= roomCount; index++) {
      rooms.add(new RoomDefinition("load-room-" + index, "Local Load Room " + index, "Local test",
          "Synthetic room. No external services are connected.", 10000, Collections.<String>emptySet()));
    }
  }

  @Override public List<RoomDefinition> findAccessibleRooms(UserIdentity identity) {
    // Returns a new list each time, so callers cannot change the stored rooms.
    return identity == null || !identity.id.matches("load-user-[0-9]{4}")
        ? Collections.<RoomDefinition>emptyList() : new ArrayList<RoomDefinition>(rooms);
  }

  @Override public RoomDefinition requireRoomAccess(UserIdentity identity, String roomId) {
    // Linear search by exact id; a non-load identity always gets 403 because its room list is
    // empty.
    for (RoomDefinition room : findAccessibleRooms(identity)) if (room.id.equals(roomId)) return room;
    throw new BridgeException(403, "Room unavailable to this identity.");
  }

  @Override public String getSourceName() { return "synthetic-load-only"; }
}
