/*
 * Reads rooms from a Domino database on one dedicated NotesThread and serves them to request
 * threads from a DirectoryReadState snapshot, so requests never touch Notes objects. The
 * constructor validates settings, runs one refresh synchronously, then schedules a refresh every
 * five seconds. Each refresh opens a checked session and database and reads either the guarded
 * rooms or every ChatPlace document. It then publishes the result or clears the snapshot, and
 * requests see 503 until it recovers.
 */
package com.rentavo.its.bridge.directory;

import com.rentavo.its.bridge.config.BridgeConfiguration;
import com.rentavo.its.bridge.config.BridgeLogging;
import com.rentavo.its.bridge.config.BridgeSecrets;
import com.rentavo.its.bridge.config.DominoAuthentication;
import com.rentavo.its.bridge.http.BridgeException;
import com.rentavo.its.bridge.security.UserIdentity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lotus.domino.Base;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;
import lotus.domino.View;

/** Reads guarded or all active rooms and their access lists read-only from a live ITS database. */
public final class DominoRoomDirectory implements RoomDirectory {
  private static final int MAX_GUARDED_ROOMS = 8;

  /**
   * Expected values for one room: its document UNID, its place ID and its exact display name. All
   * three are checked on every read.
   */
  private static final class RoomIdentityGuard {
    final String documentId;
    final String placeId;
    final String expectedName;

    RoomIdentityGuard(String documentId, String placeId, String expectedName) {
      this.documentId = documentId;
      this.placeId = placeId;
      this.expectedName = expectedName;
    }
  }

  private final String serverName;
  private final String databasePath;
  private final String expectedReplicaId;
  private final String notesPassword;
  private final DominoAuthentication authentication;
  private final boolean discoverAllActivePlaces;
  private final List<RoomIdentityGuard> guards = new ArrayList<>();
  private final List<String> pilotUsers;

  /**
   * One thread serializes every Notes call. readerThread is volatile because close reads it from
   * another thread.
   */
  private final ScheduledExecutorService notesReader =
      Executors.newSingleThreadScheduledExecutor(this::createNotesReaderThread);
  private volatile NotesThread readerThread;
  private final DirectoryReadState readState = new DirectoryReadState();

  /**
   * The executor calls this when it starts its worker, so readerThread is set only once the first
   * task is submitted.
   */
  private Thread createNotesReaderThread(Runnable work) {
    final NotesThread thread = new NotesThread(work, "its-bridge-nsf-reader");
    readerThread = thread;
    return thread;
  }

  public DominoRoomDirectory(BridgeConfiguration configuration) throws Exception {
    Properties values = configuration.values;
    serverName = readRequiredSetting(values, "domino.server");
    databasePath = readRequiredSetting(values, "domino.database");
    expectedReplicaId = readRequiredSetting(values, "domino.expectedReplicaId");
    if (!expectedReplicaId.matches("[A-Fa-f0-9]{16}")) {
      throw new IOException("Invalid configured replica guard");
    }
    // Any value other than all-active, including a typo, keeps guarded mode.
    discoverAllActivePlaces = values.getProperty("domino.discovery", "guarded").equals("all-active");
    String roomList = values.getProperty("domino.rooms", "");
    if (!discoverAllActivePlaces) {
      // With no domino.rooms, one guard is read from domino.roomUnid, domino.expectedPlaceId and
      // domino.expectedRoomName. With domino.rooms set to a|b, the keys come from domino.room.a.
      // and domino.room.b. instead.
      for (String key : (roomList.isEmpty() ? new String[] {""} : roomList.split("\\|"))) {
        String prefix = key.isEmpty() ? "domino." : "domino.room." + key + ".";
        String roomUnid = readRequiredSetting(values, prefix + "roomUnid");
        String placeId = readRequiredSetting(values, prefix + "expectedPlaceId");
        String name = readRequiredSetting(values, prefix + "expectedRoomName");
        // Both identifiers must be 32 hex digits. The size check runs before adding, so at most
        // MAX_GUARDED_ROOMS (eight) guards are kept.
        if (!roomUnid.matches("[A-Fa-f0-9]{32}") || !placeId.matches("[A-Fa-f0-9]{32}")
            || guards.size() >= MAX_GUARDED_ROOMS) {
          throw new IOException("Invalid pilot room guard");
        }
        guards.add(new RoomIdentityGuard(roomUnid, placeId, name));
      }
    }
    pilotUsers = Arrays.asList(readRequiredSetting(values, "domino.pilotUsers").split("\\|"));
    authentication = configuration.dominoAuthentication;
    if (authentication == null) {
      throw new IOException("Domino authentication is not configured for this directory");
    }
    // The password is read only for modes that need it. LOCAL_ID leaves it null, which openSession
    // ignores.
    notesPassword = authentication.requiresPassword()
        ? BridgeSecrets.readNotesPassword(configuration) : null;
    // refreshRoomsFromDatabase catches its own failures, so get normally returns and the isReady
    // check is what detects a failed first read. A read longer than 20 seconds surfaces as a
    // timeout from get. Either way, close stops the reader before the exception escapes.
    try {
      notesReader.submit(() -> { refreshRoomsFromDatabase(); return null; })
          .get(20, TimeUnit.SECONDS);
      if (!isReady()) throw new IOException("Initial room lookup failed");
      // The fixed delay counts from the end of each refresh, so reads never overlap.
      notesReader.scheduleWithFixedDelay(this::refreshRoomsFromDatabase, 5, 5, TimeUnit.SECONDS);
    } catch (Exception exception) {
      close();
      throw new IOException("Could not initialize the guarded read-only NSF directory",
          exception);
    }
  }

  /**
   * Keeps a session only if its user name matches the expected identity. On a mismatch the native
   * handle is recycled before the exception propagates, so callers only ever own accepted
   * sessions.
   */
  private Session openAuthenticatedSession() throws Exception {
    Session session = authentication.openSession(new DominoAuthentication.SessionFactory<Session>() {
      @Override public Session openLocalIdentity() throws NotesException {
        return NotesFactory.createSession();
      }
      @Override public Session openIdWithPassword(String password) throws NotesException {
        return NotesFactory.createSession((String) null, (String) null, password);
      }
      @Override public Session openDirectoryUser(String identity, String password)
          throws NotesException {
        return NotesFactory.createSession((String) null, identity, password);
      }
    }, notesPassword);
    boolean accepted = false;
    try {
      authentication.requireExpectedIdentity(session.getUserName());
      accepted = true;
      return session;
    } finally {
      if (!accepted) recycleNativeHandle(session);
    }
  }

  private static String readRequiredSetting(Properties values, String key) throws IOException {
    String value = values.getProperty(key, "").trim();
    if (value.isEmpty()) throw new IOException("Missing setting: " + key);
    return value;
  }

  /**
   * Runs only on the reader thread. Exceptions are caught here because a periodic task that throws
   * is never run again. Any failure, including the replica ID check, clears the snapshot rather
   * than keeping old rooms. The database handle is recycled before the session.
   */
  private void refreshRoomsFromDatabase() {
    if (readState.isClosed()) return;
    Session session = null;
    Database database = null;
    try {
      session = openAuthenticatedSession();
      database = session.getDatabase(serverName, databasePath, false);
      if (!database.isOpen() || !database.getReplicaID().equalsIgnoreCase(expectedReplicaId)) {
        throw new IOException("Configured replica guard failed");
      }
      List<RoomDefinition> result = new ArrayList<>();
      if (discoverAllActivePlaces) result.addAll(readAllActivePlaces(database));
      else for (RoomIdentityGuard guard : guards) result.add(readGuardedRoom(database, guard));
      result.sort(Comparator.comparing(room -> room.name));
      readState.publish(result, System.currentTimeMillis());
    } catch (Exception exception) {
      readState.fail();
      BridgeLogging.LOG.warning("event=directory-refresh-failed failure="
          + exception.getClass().getSimpleName());
    } finally {
      recycleNativeHandle(database);
      recycleNativeHandle(session);
    }
  }

  /**
   * Only a document whose Form is ChatPlace counts as active. A null result or any other form
   * fails the whole refresh.
   */
  private RoomDefinition readGuardedRoom(Database database, RoomIdentityGuard guard)
      throws Exception {
    Document room = null;
    try {
      room = database.getDocumentByUNID(guard.documentId);
      if (room == null || !room.getItemValueString("Form").equalsIgnoreCase("ChatPlace")) {
        throw new IOException("Room is not active");
      }
      return readRoomDefinition(room, guard);
    } finally {
      recycleNativeHandle(room);
    }
  }

  /**
   * The guard is null in all-active mode, so only the format and type checks apply there.
   * placeType text is parsed as a double: 10000, 10000.0 and an empty value pass, while
   * non-numeric text throws and fails the refresh.
   */
  private RoomDefinition readRoomDefinition(Document room, RoomIdentityGuard guard)
      throws Exception {
    String id = readFirstItemText(room, "UniqueChatPlaceID");
    String name = readFirstItemText(room, "txtChatPlaceDisplayName");
    String placeTypeText = readFirstItemText(room, "placeType");
    boolean identityInvalid = !id.matches("[A-Fa-f0-9]{32}") || name.isEmpty();
    boolean typeInvalid = !placeTypeText.isEmpty()
        && Double.parseDouble(placeTypeText) != 10000;
    boolean guardInvalid = guard != null
        && (!id.equalsIgnoreCase(guard.placeId) || !name.equals(guard.expectedName));
    if (identityInvalid || typeInvalid || guardInvalid) {
      throw new IOException("Room identity/type guard failed");
    }

    // Access comes from PlaceAccessList, the values of every Readers item and whether a room
    // password is set. RoomAccessPolicy reduces these to the permitted pilot identities.
    List<String> accessEntries = readItemTextValues(room, "PlaceAccessList");
    List<String> readers = new ArrayList<>();
    @SuppressWarnings("unchecked")
    Vector<Item> items = room.getItems();
    // Each Item is recycled even when reading it throws, which frees its native handle.
    for (Item item : items) {
      try {
        if (item.isReaders() && item.getValues() != null) {
          for (Object entry : item.getValues()) readers.add(String.valueOf(entry));
        }
      } finally {
        item.recycle();
      }
    }
    boolean hasPassword = !readFirstItemText(room, "txtChatPlacePassword").isEmpty();
    String category = readFirstItemText(room, "Categories");
    if (category.isEmpty()) category = readFirstItemText(room, "SubCategoryTX");
    String description = readFirstItemText(room, "placeDescription");
    if (description.isEmpty()) description = "Live room loaded read-only from " + databasePath + ".";
    // The place ID is stored upper-case, which is why requireRoomAccess compares ignoring case.
    return new RoomDefinition(id.toUpperCase(Locale.ROOT), name, category, description,
        10000, RoomAccessPolicy.findPermittedPilotIdentities(
        pilotUsers, accessEntries, readers, hasPassword));
  }

  /**
   * Walks the ChatPlaceID view after a refresh, with auto-update off so the view is not updated
   * mid-walk. A duplicate place ID aborts the whole read instead of dropping one room.
   */
  private List<RoomDefinition> readAllActivePlaces(Database database) throws Exception {
    View view = database.getView("ChatPlaceID");
    if (view == null) throw new IOException("Configured database has no active-place view");
    Document document = null;
    List<RoomDefinition> result = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    try {
      view.refresh();
      view.setAutoUpdate(false);
      document = view.getFirstDocument();
      while (document != null) {
        if (document.getItemValueString("Form").equalsIgnoreCase("ChatPlace")) {
          RoomDefinition room = readRoomDefinition(document, null);
          if (!ids.add(room.id)) throw new IOException("Duplicate active place identifier");
          result.add(room);
        }
        // The next document is fetched before the current one is recycled, because getNextDocument
        // uses it as the position.
        Document next = view.getNextDocument(document);
        document.recycle();
        document = next;
      }
      return result;
    } finally {
      recycleNativeHandle(document);
      recycleNativeHandle(view);
    }
  }

  public long getLastSuccessfulReadAt() { return readState.getLastSuccessfulReadAt(); }
  DirectoryReadState.Publication copyPublication() throws IOException {
    return readState.copyPublication();
  }
  public List<RoomDefinition> copyCurrentRooms() throws IOException {
    return readState.copyCurrentRooms();
  }

  /**
   * Converts each non-null value with toString. A null vector yields an empty list.
   */
  private static List<String> readItemTextValues(Document document, String name)
      throws NotesException {
    List<String> values = new ArrayList<>();
    Vector<?> raw = document.getItemValue(name);
    if (raw == null) return values;
    for (Object value : raw) if (value != null) values.add(value.toString());
    return values;
  }

  private static String readFirstItemText(Document document, String name) throws NotesException {
    List<String> values = readItemTextValues(document, name);
    return values.isEmpty() ? "" : values.get(0).trim();
  }

  /**
   * Recycle failures are ignored so that cleanup in finally blocks cannot mask the original
   * exception.
   */
  private static void recycleNativeHandle(Base value) {
    if (value == null) return;
    try { value.recycle(); } catch (NotesException ignored) { }
  }

  @Override public boolean isReady() { return readState.isReady(); }
  @Override public String getSourceName() { return "domino-read-only"; }

  /**
   * A null identity gets an empty list without a readiness check. Otherwise an unready snapshot
   * becomes a 503.
   */
  @Override public List<RoomDefinition> findAccessibleRooms(UserIdentity identity) {
    if (identity == null) return Collections.emptyList();
    final List<RoomDefinition> rooms;
    try {
      rooms = readState.copyCurrentRooms();
    } catch (IOException noSnapshot) {
      throw new BridgeException(503, "Room directory unavailable. Entry and sending are paused.");
    }
    return rooms.stream().filter(candidate -> candidate.allowsAuthenticatedUser(identity))
        .collect(Collectors.toList());
  }

  /**
   * Going through findAccessibleRooms means an unavailable directory gives 503, while a missing or
   * forbidden room gives 403.
   */
  @Override public RoomDefinition requireRoomAccess(UserIdentity identity, String roomId) {
    return findAccessibleRooms(identity).stream()
        .filter(room -> room.id.equalsIgnoreCase(roomId)).findFirst()
        .orElseThrow(() -> new BridgeException(403, "This room is not available to your account."));
  }

  /**
   * Marks the state closed first so a running refresh cannot publish. It then interrupts the
   * reader and waits up to five seconds for it, skipping the join when called on the reader thread
   * itself.
   */
  @Override public void close() {
    readState.close();
    notesReader.shutdownNow();
    NotesThread thread = readerThread;
    if (thread != null && thread != Thread.currentThread()) {
      try {
        thread.join(5_000L);
        if (thread.isAlive()) BridgeLogging.LOG.warning("event=directory-reader-stop-timeout");
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
