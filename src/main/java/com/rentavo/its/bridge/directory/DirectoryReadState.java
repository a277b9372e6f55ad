/*
 * Holds the latest room list under this object's lock. A background refresher calls publish or
 * fail, and request threads read the list. A snapshot is ready only while it is not closed, is
 * non-null and is under 15 seconds old. Once closed, publish is ignored, so no later refresh can
 * revive it.
 */
package com.rentavo.its.bridge.directory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Lock-confined active-room snapshot shared by the reader and public request path. */
final class DirectoryReadState {
  private static final long SNAPSHOT_LIFETIME_MS = 15_000L;

  private List<RoomDefinition> rooms;
  private long successfulReadAt;
  private boolean closed;

  static final class Publication {
    final List<RoomDefinition> rooms;
    final long generatedAt;

    Publication(List<RoomDefinition> rooms, long generatedAt) {
      this.rooms = rooms;
      this.generatedAt = generatedAt;
    }
  }

  /**
   * Reads rooms and timestamp under one lock so the pair matches. Throws when the snapshot is not
   * ready.
   */
  synchronized Publication copyPublication() throws IOException {
    return new Publication(copyCurrentRooms(), successfulReadAt);
  }

  synchronized void publish(List<RoomDefinition> updatedRooms, long generatedAt) {
    if (closed) return;
    rooms = Collections.unmodifiableList(new ArrayList<>(updatedRooms));
    successfulReadAt = generatedAt;
  }

  synchronized void fail() {
    rooms = null;
    successfulReadAt = 0L;
  }

  synchronized void close() {
    closed = true;
    fail();
  }

  synchronized boolean isClosed() { return closed; }

  synchronized boolean isReady() {
    return !closed && rooms != null
        && System.currentTimeMillis() - successfulReadAt < SNAPSHOT_LIFETIME_MS;
  }

  synchronized List<RoomDefinition> copyCurrentRooms() throws IOException {
    if (!isReady()) throw new IOException("Domino directory snapshot is unavailable");
    // Returns the stored unmodifiable list itself, so all callers share one instance.
    return rooms;
  }

  synchronized long getLastSuccessfulReadAt() { return successfulReadAt; }
}
