/*
 * Runs as its own process. It loads the bridge configuration and opens a DominoRoomDirectory,
 * which refreshes rooms in the background. Every five seconds it writes the current snapshot to a
 * properties file in the layout ConfiguredRoomDirectory reads. When the snapshot is stale or
 * failed, that cycle's write is skipped and the previous file stays in place.
 */
package com.rentavo.its.bridge.directory;

import com.rentavo.its.bridge.config.BridgeConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Standalone native NSF reader that atomically publishes the private room snapshot. */
public final class DominoDirectoryWorker {
  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      throw new IllegalArgumentException("Usage: DominoDirectoryWorker <configuration>");
    }
    BridgeConfiguration configuration = new BridgeConfiguration(Paths.get(args[0]));
    if (!configuration.values.getProperty("directory.provider", "")
        .equals("domino")) {
      throw new IllegalArgumentException(
          "Directory worker requires the explicit Domino provider");
    }
    String snapshotName = configuration.values.getProperty(
        "directory.snapshotFile", "").trim();
    if (snapshotName.isEmpty()) {
      throw new IllegalArgumentException("directory.snapshotFile is required");
    }
    // The name is resolved against the configuration file's directory, so a relative name such as
    // rooms.properties lands beside it.
    Path output = configuration.file.getParent().resolve(snapshotName).normalize();
    try (DominoRoomDirectory directory = new DominoRoomDirectory(configuration)) {
      // The hook closes the directory when the JVM exits, stopping its reader. The
      // try-with-resources also closes it if the loop ends, for example when an interrupted sleep
      // throws.
      Runtime.getRuntime().addShutdownHook(new Thread(directory::close,
          "its-directory-worker-stop"));
      System.out.println("Native directory worker ready version="
          + BridgeConfiguration.VERSION + "; no HTTP listener or Sametime user session.");
      while (!Thread.currentThread().isInterrupted()) {
        try {
          // copyPublication throws IOException when the snapshot is not ready. That is logged by
          // class name only and tried again after the sleep.
          DirectoryReadState.Publication publication = directory.copyPublication();
          publishCurrentDirectory(configuration, publication.rooms, output,
              publication.generatedAt);
        } catch (IOException failure) {
          System.err.println("event=directory-publication-deferred failure="
              + failure.getClass().getSimpleName());
        }
        Thread.sleep(5_000L);
      }
    }
  }

  /**
   * Rooms get keys 0, 1, 2 in list order, so the second room is written as room.1.id, room.1.name
   * and so on, and rooms becomes 0,1. emptyAllowed is always true, so an empty directory still
   * loads.
   */
  static void publishCurrentDirectory(BridgeConfiguration configuration,
      List<RoomDefinition> rooms, Path output, long generatedAt) throws Exception {
    Properties values = new Properties();
    values.setProperty("snapshot.generatedAt", Long.toString(generatedAt));
    values.setProperty("snapshot.database",
        configuration.values.getProperty("domino.database"));
    values.setProperty("snapshot.replicaId",
        configuration.values.getProperty("domino.expectedReplicaId"));
    values.setProperty("snapshot.emptyAllowed", "true");
    values.setProperty("snapshot.workerVersion", BridgeConfiguration.VERSION);
    List<String> keys = new ArrayList<>();
    for (int index = 0; index < rooms.size(); index++) {
      RoomDefinition room = rooms.get(index);
      String key = Integer.toString(index);
      String prefix = "room." + key + ".";
      keys.add(key);
      values.setProperty(prefix + "id", room.id);
      values.setProperty(prefix + "name", room.name);
      values.setProperty(prefix + "category", room.category);
      values.setProperty(prefix + "description", room.description);
      values.setProperty(prefix + "placeType", Integer.toString(room.placeType));
      values.setProperty(prefix + "members", String.join("|",
          room.copyPermittedIdentities()));
    }
    values.setProperty("rooms", String.join(",", keys));

    // The temporary file is created in the target's directory so the atomic move stays on one file
    // system. The finally removes it if the write or move failed; after a successful move there is
    // nothing to delete.
    Path temporary = Files.createTempFile(output.getParent(), "directory-", ".pending");
    try {
      try (OutputStream stream = Files.newOutputStream(temporary)) {
        values.store(stream, "Private ITS room policy; never serve this file over HTTP");
      }
      AtomicDirectoryPublication.replace(temporary, output);
    } finally {
      Files.deleteIfExists(temporary);
    }
  }
}
