/*
 * Builds an immutable, name-sorted room list from a properties catalog and answers access queries
 * by filtering it with each room's allowsAuthenticatedUser. The rooms property lists
 * comma-separated keys, and each room's fields sit under room.<key>. This is the layout
 * DominoDirectoryWorker writes, including snapshot.emptyAllowed. All validation runs once in the
 * constructor, so a bad catalog fails at load rather than on a request.
 */
package com.rentavo.its.bridge.directory;

import com.rentavo.its.bridge.http.BridgeException;
import com.rentavo.its.bridge.security.UserIdentity;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Room catalog read from a properties file. It models room policy, but it is not an
 * authoritative replica of the Domino directory.
 */
public final class ConfiguredRoomDirectory implements RoomDirectory {
  private final List<RoomDefinition> rooms;

  public ConfiguredRoomDirectory(Path catalogFile, boolean allowXmppGeneratedIdentifiers)
      throws IOException {
    this(loadCatalogProperties(catalogFile), allowXmppGeneratedIdentifiers);
  }

  /**
   * Reads the file as UTF-8 through a Reader; loading from a byte stream would assume ISO-8859-1.
   */
  private static Properties loadCatalogProperties(Path catalogFile) throws IOException {
    Properties values = new Properties();
    try (Reader reader = Files.newBufferedReader(catalogFile, StandardCharsets.UTF_8)) {
      values.load(reader);
    }
    return values;
  }

  ConfiguredRoomDirectory(Properties values, boolean allowXmppGeneratedIdentifiers)
      throws IOException {
    List<RoomDefinition> parsed = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    // Blank keys, such as those from an empty rooms value or a trailing comma, are skipped.
    for (String rawKey : values.getProperty("rooms", "").split(",")) {
      String key = rawKey.trim();
      String prefix = "room." + key + ".";
      if (key.isEmpty()) continue;
      String id = values.getProperty(prefix + "id", "").trim();
      String name = values.getProperty(prefix + "name", "").trim();
      // ids.add returns false for a repeated id, so the same id under two keys fails the whole
      // load.
      if (id.isEmpty() || name.isEmpty() || !ids.add(id)) {
        throw new IOException("Missing or duplicate room: " + key);
      }
      // Unless XMPP-generated identifiers are allowed, an id must be exactly 32 hex digits.
      if (!allowXmppGeneratedIdentifiers && !id.matches("[A-Fa-f0-9]{32}")) {
        throw new IOException("Native room ID must be a verified UNID");
      }
      int placeType;
      try {
        placeType = Integer.parseInt(values.getProperty(prefix + "placeType", "10000"));
      } catch (NumberFormatException exception) {
        throw new IOException("Invalid place type: " + key);
      }
      // A missing placeType defaults to 10000, the only accepted value.
      if (placeType != 10000) {
        throw new IOException("Only the verified ITS place type 10000 is enabled");
      }
      // Members are split on the pipe character; an empty members value yields a single empty
      // entry.
      parsed.add(new RoomDefinition(id, name,
          values.getProperty(prefix + "category", ""),
          values.getProperty(prefix + "description", ""), placeType,
          Arrays.asList(values.getProperty(prefix + "members", "").split("\\|"))));
    }
    // An empty catalog is accepted only when snapshot.emptyAllowed is exactly true.
    if (parsed.isEmpty()
        && !values.getProperty("snapshot.emptyAllowed", "false").equals("true")) {
      throw new IOException("Room catalog is empty");
    }
    parsed.sort(Comparator.comparing(room -> room.name));
    rooms = Collections.unmodifiableList(parsed);
  }

  @Override public List<RoomDefinition> findAccessibleRooms(UserIdentity identity) {
    return rooms.stream().filter(room -> room.allowsAuthenticatedUser(identity)).collect(Collectors.toList());
  }

  @Override public RoomDefinition requireRoomAccess(UserIdentity identity, String roomId) {
    // Ids are compared case-sensitively here. An unknown id and a forbidden room give the same
    // 403.
    return rooms.stream().filter(room -> room.id.equals(roomId)
        && room.allowsAuthenticatedUser(identity)).findFirst()
        .orElseThrow(() -> new BridgeException(403, "This room is not available to your account."));
  }
}
