/*
 * Holds one browser's server-side sign-in and chat room state. Every change is made under the
 * object's monitor and bumps a revision counter that long-polling readers wait on. Public actions
 * (sign-in, enter, send, leave) check their inputs and claim a single in-progress slot while
 * holding the lock, then run transport work on bounded executors. Before applying a result, that
 * work re-checks a session generation, so work left over from an ended session is dropped.
 * Transport callbacks arrive through a listener bound to the generation and follow the same
 * checks. Closing bumps the generation, clears all state and returns the transport so the caller
 * can close it outside the lock.
 */
package com.rentavo.its.bridge.service;

import com.rentavo.its.bridge.config.BridgeLogging;
import com.rentavo.its.bridge.directory.HttpRoomDirectory;
import com.rentavo.its.bridge.directory.RoomDefinition;
import com.rentavo.its.bridge.directory.RoomDirectory;
import com.rentavo.its.bridge.http.BridgeException;
import com.rentavo.its.bridge.http.Json;
import com.rentavo.its.bridge.http.TranscriptRecord;
import com.rentavo.its.bridge.security.DominoSessionTokenExchange;
import com.rentavo.its.bridge.security.UserIdentity;
import com.rentavo.its.bridge.transport.ArchiveMessage;
import com.rentavo.its.bridge.transport.ChatTransport;
import com.rentavo.its.bridge.transport.LoadTestChatTransport;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** Server-side state of one browser's chat room session. */
public final class BrowserSession {
  /**
   * The session id and CSRF token are separate 32-byte random values. Snapshots expose viewId and
   * csrf, never this id.
   */
  public final String id = createSecureToken();
  public final String csrf = createSecureToken();
  public final String viewId = UUID.randomUUID().toString();
  /**
   * Upper bound on concurrent event streams, enforced by tryAcquireEventStream and reported by
   * createMonitoringView.
   */
  public static final int MAX_EVENT_STREAMS_PER_SESSION = 8;
  private final AtomicInteger activeEventStreams = new AtomicInteger();

  /**
   * Compare-and-set loop: it reads the count, refuses at the cap, and retries when another thread
   * changed the count in between. Example: two threads both read 7; one CAS to 8 succeeds, the
   * other fails, rereads 8 and returns false.
   */
  public boolean tryAcquireEventStream() {
    while (true) {
      int current = activeEventStreams.get();
      if (current >= MAX_EVENT_STREAMS_PER_SESSION) {
        return false;
      }
      if (activeEventStreams.compareAndSet(current, current + 1)) {
        return true;
      }
    }
  }

  /**
   * Pair each call with an earlier successful tryAcquireEventStream so the count stays accurate.
   */
  public void releaseEventStream() {
    activeEventStreams.decrementAndGet();
  }

  /**
   * True only while the session is open, the generation captured when the work was queued still
   * matches, and the same transport is attached. Worker bodies check this before touching the
   * transport, so work queued before a sign-out does nothing.
   */
  private synchronized boolean canStartTransportOperation(
      long generation, ChatTransport transport) {
    return !sessionClosed && sessionGeneration == generation && chatTransport == transport;
  }

  /**
   * 32 random bytes encode to 43 URL-safe Base64 characters with padding removed.
   */
  private static String createSecureToken() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
  public final long createdAt = System.currentTimeMillis();
  /**
   * Public and volatile, so other threads can read and write it without taking the session lock.
   */
  public volatile long lastSeen = createdAt;
  /**
   * Refreshed by beginSessionOperation and reported as lastActionAt in the monitoring view.
   */
  private volatile long lastUserActionAt = System.currentTimeMillis();
  private final RoomDirectory roomDirectory;
  private final Function<ChatTransport.Listener, ChatTransport> transportFactory;
  private final ExecutorService sessionWorkers;
  private final ExecutorService messageWorkers;
  private final OperationalMeasurements measurements;
  /**
   * Kept within 1 to 32 by the constructor; enterAuthorizedRoom refuses to join more than this
   * many rooms.
   */
  private final int maximumJoinedRooms;
  /**
   * Joined rooms in join order. After a leave, revocation or failed join, the first remaining
   * entry becomes the selected room.
   */
  private final Map<String, RoomConversation> conversations = new LinkedHashMap<>();
  /**
   * Null until the sign-in worker attaches one; invalidateSessionAndDetachTransport clears it.
   */
  private ChatTransport chatTransport;

  private UserIdentity authenticatedIdentity;
  private RoomDefinition room;
  private String availability = "online";
  /**
   * The code sets SIGNED_OUT, AUTHENTICATING, READY, JOINING, IN_ROOM, LEAVING and ERROR.
   */
  private String phase = "SIGNED_OUT";
  private String detail = "Sign in to explore your rooms.";
  /**
   * Allows one user operation at a time. beginSessionOperation sets it. It is cleared by the
   * worker's finally block (only if the generation is unchanged), by executor rejection, or by
   * invalidation.
   */
  private boolean operationInProgress;
  private boolean sessionClosed;
  /**
   * Volatile so getStateRevision can read it without the lock; it is written only inside
   * publishStateChange while the lock is held.
   */
  private volatile long stateRevision = 1L;
  /**
   * Starts at 0 and is incremented only on invalidation, which makes every listener and queued
   * operation from before that point stale.
   */
  private long sessionGeneration;
  /**
   * A single counter shared by all rooms; message, presence and archive entries all draw ids from
   * it.
   */
  private long messageId;
  /**
   * The last directory fingerprint seen by createStateSnapshot, used to detect directory changes
   * between snapshots.
   */
  private String directorySignature = "";

  /**
   * Uses the same executor for lifecycle work and message sends.
   */
  public BrowserSession(
      RoomDirectory directory,
      Function<ChatTransport.Listener, ChatTransport> transportFactory,
      ExecutorService sessionWorkers) {
    this(directory, transportFactory, sessionWorkers, sessionWorkers);
  }

  public BrowserSession(
      RoomDirectory directory,
      Function<ChatTransport.Listener, ChatTransport> transportFactory,
      ExecutorService sessionWorkers,
      ExecutorService messageWorkers) {
    this(directory, transportFactory, sessionWorkers, messageWorkers, new OperationalMeasurements());
  }

  /**
   * Defaults the joined-room limit to 8.
   */
  public BrowserSession(
      RoomDirectory directory,
      Function<ChatTransport.Listener, ChatTransport> transportFactory,
      ExecutorService sessionWorkers,
      ExecutorService messageWorkers,
      OperationalMeasurements measurements) {
    this(directory, transportFactory, sessionWorkers, messageWorkers, measurements, 8);
  }

  public BrowserSession(
      RoomDirectory directory,
      Function<ChatTransport.Listener, ChatTransport> transportFactory,
      ExecutorService sessionWorkers,
      ExecutorService messageWorkers,
      OperationalMeasurements measurements,
      int maximumJoinedRooms) {
    if (maximumJoinedRooms < 1 || maximumJoinedRooms > 32) {
      throw new IllegalArgumentException("Invalid room membership limit");
    }
    this.maximumJoinedRooms = maximumJoinedRooms;
    this.roomDirectory = directory;
    this.transportFactory = transportFactory;
    this.sessionWorkers = sessionWorkers;
    this.messageWorkers = messageWorkers;
    this.measurements = measurements;
  }

  /**
   * Every state change ends here: the revision goes up and all threads blocked in awaitStateChange
   * wake up and compare it with the revision they last saw.
   */
  private synchronized void publishStateChange() {
    stateRevision += 1L;
    notifyAll();
  }

  /**
   * Claims the single operation slot. It throws 409 if the session is closed or busy. It returns
   * the current generation, which the scheduled work compares against later.
   */
  private synchronized long beginSessionOperation(String operationPhase, String operationDetail) {
    if (sessionClosed || operationInProgress) {
      throw new BridgeException(409, "Another operation is finishing. Please wait.");
    }
    operationInProgress = true;
    lastUserActionAt = System.currentTimeMillis();
    phase = operationPhase;
    detail = operationDetail;
    publishStateChange();
    return sessionGeneration;
  }

  /**
   * Used only by the slow-reader probe; it is metered under the "lifecycle" prefix.
   */
  private void scheduleSessionOperation(Runnable operation, Runnable discarded) {
    scheduleBoundedOperation(sessionWorkers, "lifecycle", operation, discarded);
  }

  /**
   * Wraps the work to record metrics. If the executor rejects it, this counts "<type>.rejected"
   * (for example "send.rejected") and runs the discard cleanup. It then releases the slot, puts
   * the session in ERROR and throws 503 to the caller.
   */
  private void scheduleBoundedOperation(
      ExecutorService workers,
      String operationType,
      Runnable operation,
      Runnable discarded) {
    try {
      workers.execute(new PendingOperation(operation, discarded, measurements, operationType));
    } catch (RejectedExecutionException overloaded) {
      measurements.increment(operationType + ".rejected");
      // The cleanup runs before the state change, so a rejected sign-in still wipes its password
      // and a rejected send frees its request ID.
      discarded.run();
      synchronized (this) {
        operationInProgress = false;
        phase = "ERROR";
        detail = "The bridge is busy. Sign out and try again shortly.";
        publishStateChange();
      }
      throw new BridgeException(503, "The bridge is busy. Please try again shortly.");
    }
  }

  /**
   * Runs one queued operation and records, in nanoseconds, how long it waited in the queue and how
   * long it ran.
   */
  static final class PendingOperation implements Runnable {
    private final Runnable operation;
    private final Runnable discarded;
    private final OperationalMeasurements measurements;
    private final String operationType;
    private final long queuedAtNanos = System.nanoTime();

    PendingOperation(
        Runnable operation,
        Runnable discarded,
        OperationalMeasurements measurements,
        String operationType) {
      this.operation = operation;
      this.discarded = discarded;
      this.measurements = measurements;
      this.operationType = operationType;
    }

    @Override
    public void run() {
      long started = System.nanoTime();
      // Queue delay is measured from construction, which happens just before the task is handed to
      // the executor.
      measurements.observe(operationType + ".queue", started - queuedAtNanos);
      measurements.increment(operationType + ".started");
      // The finally block records work time and the finished count even when the operation throws;
      // the exception still reaches the executor thread.
      try {
        operation.run();
      } finally {
        measurements.observe(operationType + ".work", System.nanoTime() - started);
        measurements.increment(operationType + ".finished");
      }
    }

    void discardBeforeExecution() {
      measurements.increment(operationType + ".discarded");
      discarded.run();
    }
  }

  /**
   * Each listener is bound to the generation current at sign-in. Each callback checks that
   * generation under the session lock, so events from a transport belonging to an ended session
   * are ignored.
   */
  private ChatTransport.Listener createTransportListener(long generation) {
    return new ChatTransport.Listener() {
      @Override
      public void applyCurrentRoomEvent(
          BooleanSupplier generationMatches, Runnable publishedUpdate) {
        // The update runs under the session lock only if both the session's generation check and
        // the transport's own check pass; otherwise it is counted as a stale callback.
        synchronized (BrowserSession.this) {
          if (!sessionClosed
              && sessionGeneration == generation
              && generationMatches.getAsBoolean()) {
            publishedUpdate.run();
          } else {
            measurements.increment("rooms.staleCallbacksDiscarded");
          }
        }
      }

      @Override
      public void roomMessageReceived(
          String roomId, String userId, String senderName, String text) {
        synchronized (BrowserSession.this) {
          // Drops events for rooms not joined in this generation, events arriving while the
          // session is in ERROR, and events with null text.
          if (!isActiveRoomGeneration(generation, roomId) || text == null) {
            return;
          }
          RoomConversation conversation = conversations.get(roomId);
          // Pre-increment, so ids start at 1 and never repeat across rooms.
          conversation.appendLiveMessage(++messageId, senderName, text, false);
          measurements.increment("messages.inboundDeliveries");
          // Unread counts grow only for rooms that are not selected; re-entering a joined room
          // resets the count to zero.
          if (room == null || !room.id.equals(roomId)) {
            conversation.unread++;
          }
          publishStateChange();
        }
      }

      @Override
      public void roomPresenceChanged(
          String roomId, String userId, String occupant, boolean joined) {
        synchronized (BrowserSession.this) {
          if (!isActiveRoomGeneration(generation, roomId)) {
            return;
          }
          RoomConversation conversation = conversations.get(roomId);
          conversation.appendLivePresenceEvent(++messageId, occupant, joined);
          publishStateChange();
        }
      }

      @Override
      public void roomParticipantsChanged(String roomId, List<String> occupants) {
        synchronized (BrowserSession.this) {
          if (!isActiveRoomGeneration(generation, roomId)) {
            return;
          }
          // Keeps at most the first 1000 occupants as delivered, then removes duplicates and sorts
          // in natural String order. Example: ["b","a","b"] becomes ["a","b"]. Because truncation
          // happens before de-duplication, duplicates reduce the final count.
          conversations.get(roomId).participants =
              new ArrayList<>(
                  new TreeSet<>(occupants.subList(0, Math.min(occupants.size(), 1000))));
          publishStateChange();
        }
      }

      @Override
      public void availabilityChanged(String status) {
        synchronized (BrowserSession.this) {
          // Once the session fails, availability stays at the "offline" value set by
          // markSessionFailed. An unchanged status returns early, so it does not bump the
          // revision.
          if (sessionClosed
              || sessionGeneration != generation
              || phase.equals("ERROR")
              || availability.equals(status)) {
            return;
          }
          availability = status;
          publishStateChange();
        }
      }

      @Override
      public void connectionLost(String reason) {
        measurements.increment("native.disconnectCallbacks");
        // markSessionFailed takes the lock and applies the generation check itself.
        markSessionFailed(generation, reason);
      }

      @Override
      public void roomArchiveReceived(
          String roomId, List<ArchiveMessage> messages, String source) {
        synchronized (BrowserSession.this) {
          if (!isActiveRoomGeneration(generation, roomId)) {
            return;
          }
          RoomConversation conversation = conversations.get(roomId);
          // The id supplier runs while the lock is held, so archive entries share the live message
          // counter.
          conversation.mergeArchiveMessages(messages, source, () -> ++messageId);
          measurements.increment("archive.loaded");
          // The elapsed milliseconds since the archive request are clamped at zero and converted
          // to nanoseconds. Example: 250 ms becomes 250,000,000.
          measurements.observe(
              "archive.load",
              Math.max(0L, System.currentTimeMillis() - conversation.archiveRequestedAt) * 1_000_000L);
          publishStateChange();
        }
      }

      @Override
      public void roomArchiveFailed(String roomId, String reason) {
        measurements.increment("archive.failedCallbacks");
        saveArchiveFailure(generation, roomId, reason);
      }

      @Override
      public void roomConnectionLost(String roomId, String reason) {
        synchronized (BrowserSession.this) {
          if (!isActiveRoomGeneration(generation, roomId)) {
            return;
          }
          // Marks only this room as ERROR but replaces the session-wide detail text.
          conversations.get(roomId).phase = "ERROR";
          detail = reason;
          publishStateChange();
        }
      }
    };
  }

  /**
   * Lets the sign-in variants throw checked exceptions; the login worker catches them.
   */
  private interface AuthenticationAttempt {
    UserIdentity authenticate(ChatTransport transport) throws Exception;
  }

  /**
   * The caller's array is zeroed in place once the attempt ends or is rejected.
   */
  public void authenticateUser(String user, char[] password) {
    beginAuthenticationAttempt(
        transport -> transport.authenticateUser(user, password), () -> Arrays.fill(password, '\0'));
  }

  public void authenticateDominoSession(
      DominoSessionTokenExchange tokenExchange, char[] dominoSession, String roomId) {
    // The directory refresh gets its own copy of the cookie; the cleanup zeroes both arrays.
    char[] directorySession = dominoSession.clone();
    beginAuthenticationAttempt(
        transport -> {
          try (DominoSessionTokenExchange.IssuedSametimeToken token =
              tokenExchange.exchangeAuthenticatedSession(dominoSession, roomId)) {
            // For an HTTP-backed directory, the directory is refreshed before transport sign-in,
            // using an identity whose id and display name are both the token's identity.
            if (roomDirectory instanceof HttpRoomDirectory httpDirectory) {
              httpDirectory.refresh(
                  directorySession,
                  new UserIdentity(token.identity, token.identity));
            }
            return transport.authenticateWithSametimeToken(token.identity, token.token);
          }
        },
        () -> { Arrays.fill(dominoSession, '\0'); Arrays.fill(directorySession, '\0'); });
  }

  private void beginAuthenticationAttempt(
      AuthenticationAttempt authentication, Runnable clearPassword) {
    // Initialized only so the value is definitely assigned after the try block. If validation
    // fails, the password is wiped before the exception is rethrown.
    long generation = 0L;
    try {
      synchronized (this) {
        // Sign-in is allowed only from SIGNED_OUT; an ERROR session must be signed out first.
        if (!phase.equals("SIGNED_OUT")) {
          throw new BridgeException(409, "Sign out before signing in again.");
        }
        generation = beginSessionOperation("AUTHENTICATING", "Signing in…");
      }
    } catch (RuntimeException validationFailure) {
      clearPassword.run();
      throw validationFailure;
    }
    long operationGeneration = generation;
    scheduleBoundedOperation(
        sessionWorkers,
        "login",
        () -> {
          ChatTransport authenticatingTransport = null;
          try {
            // The listener is bound to this generation before the transport exists, so any
            // callbacks fired during creation are already checked.
            authenticatingTransport = transportFactory.apply(createTransportListener(operationGeneration));
            synchronized (this) {
              if (sessionClosed || operationGeneration != sessionGeneration) {
                // The transport is still referenced locally, so the finally block closes it.
                return; // The browser signed out while the transport was being created.
              }
              // Attached before authentication starts, so invalidation during sign-in can detach
              // it.
              chatTransport = authenticatingTransport;
            }
            UserIdentity authenticated = authentication.authenticate(authenticatingTransport);
            synchronized (this) {
              // ERROR here means a connectionLost callback already failed the session during
              // authentication.
              if (sessionClosed
                  || operationGeneration != sessionGeneration
                  || phase.equals("ERROR")) {
                return;
              }
              authenticatedIdentity = authenticated;
              measurements.increment("login.succeeded");
              phase = "READY";
              detail = "Signed in. Select a room to enter.";
              publishStateChange();
              // Ownership has passed to the session, so the finally block must not close this
              // transport.
              authenticatingTransport = null;
            }
          } catch (Exception failure) {
            markSessionFailed(
                operationGeneration,
                describeSafeFailure(failure, "Sign-in could not be completed. Check your credentials and connection."));
          } finally {
            // On this path the password is always wiped; on rejection, the discard callback does
            // the same.
            clearPassword.run();
            if (authenticatingTransport != null) {
              authenticatingTransport.close();
            }
            synchronized (this) {
              // Clears the busy flag only for the same generation, because invalidation has
              // already reset it for any newer one.
              if (operationGeneration == sessionGeneration) {
                operationInProgress = false;
                publishStateChange();
              }
            }
          }
        },
        clearPassword);
  }


  public boolean usesHttpRoomDirectory() {
    return roomDirectory instanceof HttpRoomDirectory;
  }

  /**
   * True only for an HTTP-backed directory that reports a browser refresh is due.
   */
  public boolean needsClientHttpRoomRefresh() {
    return usesHttpRoomDirectory()
        && ((HttpRoomDirectory) roomDirectory).isBrowserRefreshDue();
  }

  /**
   * A lighter view than createStateSnapshot. It lists joined rooms in join order, but skips rooms
   * the HTTP directory no longer grants. The selected room is reported only if it survived that
   * filter; otherwise an empty string is returned.
   */
  public synchronized Map<String, Object> createClientAccessState() {
    List<String> roomIds = new ArrayList<>();
    Map<String, String> roomPhases = new LinkedHashMap<>();
    for (String roomId : conversations.keySet()) {
      if (usesHttpRoomDirectory() && findCurrentHttpRoomDefinition(roomId) == null) {
        continue;
      }
      roomIds.add(roomId);
      roomPhases.put(roomId, conversations.get(roomId).phase);
    }
    RoomConversation selected = room == null ? null : conversations.get(room.id);
    boolean selectedRoomVisible = selected != null && roomIds.contains(room.id);
    return Json.createObject(
        "session", viewId,
        "accessRevision", stateRevision,
        "csrf", csrf,
        "phase", phase,
        "busy", operationInProgress,
        "user", authenticatedIdentity == null
            ? null
            : Json.createObject(
                "id", authenticatedIdentity.id,
                "name", authenticatedIdentity.displayName,
                "availability", availability),
        "joinedRoomIds", roomIds,
        "roomPhases", roomPhases,
        "selectedRoomId", selectedRoomVisible ? room.id : "",
        "selectedRoomPhase", selectedRoomVisible ? selected.phase : "");
  }

  /**
   * Requires a signed-in user, a room in IN_ROOM and current access. Example: stored
   * ["Bob","alice"] are returned case-insensitively as ["alice","Bob"].
   */
  public synchronized Map<String, Object> createJoinedRoomRoster(String roomId) {
    if (authenticatedIdentity == null) {
      throw new BridgeException(401, "Sign in to Team Sessions.");
    }
    RoomConversation conversation = conversations.get(roomId);
    if (conversation == null || !"IN_ROOM".equals(conversation.phase)) {
      throw new BridgeException(403, "Join the room to see its participants.");
    }
    RoomDefinition current;
    if (usesHttpRoomDirectory()) {
      current = findCurrentHttpRoomDefinition(roomId);
      if (current == null) {
        throw new BridgeException(403, "Room access is unavailable.");
      }
    } else {
      current = roomDirectory.requireRoomAccess(authenticatedIdentity, roomId);
    }
    List<String> participants = new ArrayList<>(conversation.participants);
    participants.sort(String.CASE_INSENSITIVE_ORDER);
    return Json.createObject(
        "roomId", roomId,
        "roomName", current.name,
        "count", participants.size(),
        "participants", participants);
  }

  /**
   * Applies the same checks as the roster; messageCount is passed to the conversation unchanged.
   */
  public synchronized Map<String, Object> createJoinedRoomPreview(
      String roomId, int messageCount) {
    if (authenticatedIdentity == null) {
      throw new BridgeException(401, "Sign in to Team Sessions.");
    }
    RoomConversation conversation = conversations.get(roomId);
    if (conversation == null || !"IN_ROOM".equals(conversation.phase)) {
      throw new BridgeException(403, "Join the room to preview its messages.");
    }
    if (usesHttpRoomDirectory()) {
      if (findCurrentHttpRoomDefinition(roomId) == null) {
        throw new BridgeException(403, "Room access is unavailable.");
      }
    } else {
      roomDirectory.requireRoomAccess(authenticatedIdentity, roomId);
    }
    Map<String, Object> preview =
        conversation.createRecentChatPreview(messageCount);
    preview.put("roomId", roomId);
    return preview;
  }

  /**
   * The identity is read through the synchronized getter, and the directory is then queried
   * without holding the session lock.
   */
  public List<Map<String, Object>> createClientRoomCatalog() {
    UserIdentity user = getAuthenticatedIdentity();
    if (user == null) {
      throw new BridgeException(401, "Sign in to Team Sessions.");
    }
    List<Map<String, Object>> rooms = new ArrayList<>();
    for (RoomDefinition candidate : roomDirectory.findAccessibleRooms(user)) {
      rooms.add(createRoomSummary(candidate));
    }
    return rooms;
  }

  public void refreshHttpRoomDirectory(char[] dominoSession) throws Exception {
    UserIdentity user = getAuthenticatedIdentity();
    // Also answers 401 when the directory is not HTTP-backed.
    if (user == null || !usesHttpRoomDirectory()) {
      throw new BridgeException(401, "Sign in to Team Sessions.");
    }
    try {
      ((HttpRoomDirectory) roomDirectory).refresh(dominoSession, user);
    } finally {
      // Runs in finally, so joined rooms are re-checked against the directory even when the
      // refresh throws.
      reconcileHttpRoomMemberships(user);
    }
  }

  /**
   * The allowed set is computed outside the lock. Under the lock, revoked conversations are
   * removed, the directory is told, and the selection falls back to the earliest remaining room.
   * Leave calls then run on sessionWorkers, using the transport captured under the lock.
   */
  private void reconcileHttpRoomMemberships(UserIdentity user) {
    Set<String> allowed = new HashSet<>();
    for (RoomDefinition candidate : roomDirectory.findAccessibleRooms(user)) {
      allowed.add(candidate.id);
    }
    List<String> revoked = new ArrayList<>();
    ChatTransport transport;
    synchronized (this) {
      transport = chatTransport;
      for (String joinedRoomId : new ArrayList<>(conversations.keySet())) {
        if (!allowed.contains(joinedRoomId)) {
          conversations.remove(joinedRoomId);
          roomDirectory.membershipClosed(joinedRoomId);
          revoked.add(joinedRoomId);
        }
      }
      if (room != null && !allowed.contains(room.id)) {
        room = conversations.isEmpty()
            ? null
            : conversations.values().iterator().next().room;
      }
      publishStateChange();
    }
    for (String roomId : revoked) {
      if (transport != null) {
        sessionWorkers.execute(() -> transport.leaveRoom(roomId));
      }
    }
  }

  /**
   * entry is true when entering and false when sending; sending requires an existing membership.
   * The directory gets true only for a first entry, so re-entering a joined room passes false.
   * Precondition: the directory is an HttpRoomDirectory, or the cast throws ClassCastException.
   */
  public void verifyHttpRoomRequest(
      char[] dominoSession, String roomId, char[] providedRoomPassword, boolean entry)
      throws Exception {
    UserIdentity user = getAuthenticatedIdentity();
    if (user == null) {
      throw new BridgeException(401, "Sign in to Team Sessions.");
    }
    boolean alreadyJoined;
    synchronized (this) {
      alreadyJoined = conversations.containsKey(roomId);
    }
    if (!entry && !alreadyJoined) {
      throw new BridgeException(403, "Enter the room before sending.");
    }
    ((HttpRoomDirectory) roomDirectory)
        .verifyOperation(dominoSession, user, roomId, providedRoomPassword, entry && !alreadyJoined);
  }

  /**
   * Selecting an already joined room only changes the selection and clears its unread count. A new
   * room is added and selected immediately; the join itself runs later on sessionWorkers.
   */
  public void enterAuthorizedRoom(String roomId) {
    RoomDefinition requested;
    long operationGeneration;
    ChatTransport operationTransport;
    RoomConversation joining;
    synchronized (this) {
      requireAuthenticatedSession();
      requested = roomDirectory.requireRoomEntryAccess(authenticatedIdentity, roomId);
      if (operationInProgress) {
        throw new BridgeException(409, "Another operation is finishing. Please wait.");
      }
      if (conversations.containsKey(requested.id)) {
        room = requested;
        conversations.get(requested.id).unread = 0;
        publishStateChange();
        return;
      }
      // Example: with a limit of 8 and 8 rooms joined, the request fails with 409 before any slot
      // is claimed.
      if (conversations.size() >= maximumJoinedRooms) {
        throw new BridgeException(409, "Leave a room before joining another.");
      }
      operationGeneration = beginSessionOperation("JOINING", "Entering " + requested.name + "…");
      operationTransport = chatTransport;
      joining = new RoomConversation(requested);
      conversations.put(requested.id, joining);
      room = requested;
      publishStateChange();
    }

    scheduleBoundedOperation(
        sessionWorkers,
        "join",
        () -> {
          try {
            if (!canStartTransportOperation(operationGeneration, operationTransport)) {
              return;
            }
            // Called outside the session lock; callbacks that arrive meanwhile take the lock
            // themselves.
            operationTransport.joinExistingRoom(joining.room);
            measurements.increment("rooms.joined");
            synchronized (this) {
              if (sessionClosed || sessionGeneration != operationGeneration) {
                return;
              }
              joining.enteredAt = Instant.now().toString();
              joining.phase = "IN_ROOM";
              phase = "IN_ROOM";
              detail = "Live conversation connected";
              // Set before the archive request so the archive.load metric measures from this
              // point.
              joining.archiveRequestedAt = System.currentTimeMillis();
              publishStateChange();
            }
            // An archive failure does not undo the join; it only marks the room's history
            // UNAVAILABLE.
            try {
              measurements.increment("archive.requested");
              operationTransport.requestRoomArchive(joining.room.id);
            } catch (Exception archiveFailure) {
              saveArchiveFailure(
                  operationGeneration,
                  joining.room.id,
                  "Room history request failed. Live chat remains available.");
            }
          } catch (Exception failure) {
            synchronized (this) {
              if (sessionClosed || sessionGeneration != operationGeneration) {
                return;
              }
              // Undoes the optimistic insert and falls back to the earliest joined room, with
              // phase READY if none remain.
              conversations.remove(joining.room.id);
              room = conversations.isEmpty() ? null : conversations.values().iterator().next().room;
              phase = room == null ? "READY" : "IN_ROOM";
              detail =
                  describeSafeFailure(
                      failure, "Could not enter the selected room.");
              publishStateChange();
            }
          } finally {
            synchronized (this) {
              if (operationGeneration == sessionGeneration) {
                operationInProgress = false;
                publishStateChange();
              }
            }
          }
        },
        () -> {});
  }

  /**
   * Only online, busy and meeting are accepted. The transport call happens outside the lock, and
   * the local availability changes only when the transport reports back through
   * availabilityChanged.
   */
  public void changeAvailability(String status) {
    ChatTransport transport;
    synchronized (this) {
      requireAuthenticatedSession();
      if (!"online".equals(status)
          && !"busy".equals(status)
          && !"meeting".equals(status)) {
        throw new BridgeException(400, "Choose Available, Busy or In a Meeting.");
      }
      transport = chatTransport;
    }
    transport.changeAvailability(status);
  }

  /**
   * Checks run in order: membership, access, request ID, duplicates, length. Retrying an ID with
   * identical text is a silent no-op; reusing it with different text returns 409. Text must not be
   * blank and must be at most 4000 UTF-16 units, so "   " is rejected.
   */
  public void submitAuthorizedRoomMessage(String message, String requestId, String roomId) {
    RoomConversation joined;
    long operationGeneration;
    ChatTransport operationTransport;
    synchronized (this) {
      requireAuthenticatedSession();
      joined = conversations.get(roomId);
      if (joined == null || !joined.phase.equals("IN_ROOM")) {
        throw new BridgeException(409, "Enter this room before sending.");
      }
      roomDirectory.requireRoomAccess(authenticatedIdentity, roomId);
      if (!requestId.matches("[A-Za-z0-9-]{16,64}")) {
        throw new BridgeException(400, "Invalid message request ID.");
      }
      if (joined.sentRequests.containsKey(requestId)) {
        if (!joined.sentRequests.get(requestId).equals(message)) {
          throw new BridgeException(409, "A message request ID cannot be reused for different text.");
        }
        return;
      }
      if (message.trim().isEmpty() || message.length() > 4000) {
        throw new BridgeException(400, "Enter a message of 1 to 4,000 characters.");
      }
      operationGeneration = beginSessionOperation("IN_ROOM", "Submitting message…");
      operationTransport = chatTransport;
      // Recorded before scheduling so a concurrent retry is de-duplicated. Past 1000 entries, the
      // first key the map iterates is evicted.
      joined.sentRequests.put(requestId, message);
      if (joined.sentRequests.size() > 1000) {
        joined.sentRequests.remove(joined.sentRequests.keySet().iterator().next());
      }
    }
    scheduleBoundedOperation(
        messageWorkers,
        "send",
        () -> {
          try {
            if (!canStartTransportOperation(operationGeneration, operationTransport)) {
              return;
            }
            operationTransport.submitRoomText(roomId, message);
            measurements.increment("messages.submitted");
            synchronized (this) {
              if (isActiveRoomGeneration(operationGeneration, roomId)) {
                // The local echo is added only after the transport accepted the text; true flags
                // it as sent by this user.
                joined.appendLiveMessage(
                    ++messageId, authenticatedIdentity.displayName, message, true);
                detail = "Message submitted to the chat connection";
                publishStateChange();
              }
            }
          } catch (Exception failure) {
            synchronized (this) {
              // Marks the room ERROR only if the same generation and transport are still active.
              if (canStartTransportOperation(operationGeneration, operationTransport)) {
                joined.phase = "ERROR";
                detail =
                    "Message delivery is uncertain. Leave and re-enter this room before retrying.";
                publishStateChange();
              }
            }
          } finally {
            synchronized (this) {
              if (operationGeneration == sessionGeneration) {
                operationInProgress = false;
                publishStateChange();
              }
            }
          }
        },
        () -> {
          synchronized (this) {
            joined.sentRequests.remove(requestId);
          }
        });
  }

  /**
   * Only works with a load-test transport and a joined room; it runs as a "lifecycle" operation on
   * sessionWorkers.
   */
  public void simulateLocalSlowReaderBurst(String roomId) {
    LoadTestChatTransport loadTestTransport;
    long operationGeneration;
    synchronized (this) {
      requireAuthenticatedSession();
      if (!(chatTransport instanceof LoadTestChatTransport loadTest)
          || !conversations.containsKey(roomId)) {
        throw new BridgeException(403, "Synthetic probe requires an isolated joined room.");
      }
      roomDirectory.requireRoomAccess(authenticatedIdentity, roomId);
      operationGeneration = beginSessionOperation("IN_ROOM", "Running isolated buffer probe…");
      loadTestTransport = loadTest;
    }
    scheduleSessionOperation(
        () -> {
          try {
            if (canStartTransportOperation(operationGeneration, loadTestTransport)) {
              loadTestTransport.simulateSlowReaderBurst(roomId);
            }
          } finally {
            synchronized (this) {
              if (sessionGeneration == operationGeneration) {
                operationInProgress = false;
                publishStateChange();
              }
            }
          }
        },
        () -> {});
  }

  /**
   * Removes the selected room at once and re-selects the earliest remaining one, so callbacks for
   * the removed room are dropped before the transport leaves. Does nothing when no room is
   * selected.
   */
  public void leaveCurrentRoom() {
    String roomId;
    long operationGeneration;
    ChatTransport operationTransport;
    synchronized (this) {
      requireAuthenticatedSession();
      if (room == null) {
        return;
      }
      roomId = room.id;
      operationGeneration = beginSessionOperation("LEAVING", "Leaving the room…");
      operationTransport = chatTransport;
      conversations.remove(roomId);
      roomDirectory.membershipClosed(roomId);
      room = conversations.isEmpty() ? null : conversations.values().iterator().next().room;
      publishStateChange();
    }
    scheduleBoundedOperation(
        sessionWorkers,
        "leave",
        () -> {
          try {
            if (!canStartTransportOperation(operationGeneration, operationTransport)) {
              return;
            }
            operationTransport.leaveRoom(roomId);
            synchronized (this) {
              if (!sessionClosed && sessionGeneration == operationGeneration) {
                // Reads the selection as it is when the leave completes, which may differ from the
                // one after removal.
                phase = room == null ? "READY" : "IN_ROOM";
                detail = room == null ? "You have left the room." : "Other joined rooms remain connected.";
                publishStateChange();
              }
            }
          } catch (Exception failure) {
            synchronized (this) {
              // The room is already removed here, so the phase follows the remaining selection.
              if (!sessionClosed && sessionGeneration == operationGeneration) {
                phase = room == null ? "READY" : "IN_ROOM";
                detail = describeSafeFailure(failure, "Could not leave the room cleanly.");
                publishStateChange();
              }
            }
          } finally {
            synchronized (this) {
              if (sessionGeneration == operationGeneration) {
                operationInProgress = false;
                publishStateChange();
              }
            }
          }
        },
        () -> {});

  }

  /**
   * Callers hold the lock. True only for an open session of the given generation that has the room
   * joined and is not in ERROR.
   */
  private boolean isActiveRoomGeneration(long generation, String roomId) {
    return !sessionClosed
        && sessionGeneration == generation
        && conversations.containsKey(roomId)
        && !phase.equals("ERROR");
  }

  /**
   * Callers hold the lock. Answers 401 for a closed, unauthenticated, transport-less or failed
   * session.
   */
  private void requireAuthenticatedSession() {
    if (sessionClosed
        || authenticatedIdentity == null
        || chatTransport == null
        || phase.equals("ERROR")) {
      throw new BridgeException(401, "Sign in to continue.");
    }
  }

  private synchronized void saveArchiveFailure(
      long generation, String roomId, String safeReason) {
    if (!isActiveRoomGeneration(generation, roomId)) {
      return;
    }
    RoomConversation conversation = conversations.get(roomId);
    conversation.archiveStatus = "UNAVAILABLE";
    conversation.archiveDetail = safeReason;
    publishStateChange();
  }

  /**
   * Walks to the innermost cause; only a BridgeException message reaches the browser. Example: a
   * RuntimeException wrapping BridgeException("Room full") yields "Room full", while an
   * IOException yields the fallback.
   */
  private static String describeSafeFailure(Exception failure, String fallback) {
    Throwable root = failure;
    while (root.getCause() != null) {
      root = root.getCause();
    }
    return root instanceof BridgeException
        ? root.getMessage()
        : fallback;
  }

  /**
   * Ignored for another generation. The log line carries only the event name, not the reason.
   */
  private synchronized void markSessionFailed(long expectedGeneration, String safeReason) {
    if (sessionClosed || sessionGeneration != expectedGeneration) {
      return;
    }
    BridgeLogging.LOG.warning("event=session-connection-failed");
    availability = "offline";
    phase = "ERROR";
    detail = safeReason;
    publishStateChange();
  }

  /**
   * Bumps the revision so waiting streams rebuild their state.
   */
  public synchronized void notifyPresentationSettingsChanged() {
    publishStateChange();
  }

  public long getStateRevision() {
    return stateRevision;
  }

  /**
   * Waits at most once, with no loop: it can return on timeout, on a spurious wakeup or after any
   * notify. Callers compare the returned revision with observed. Returns at once if the revision
   * already changed or the session is closed.
   */
  public synchronized long awaitStateChange(long observed, long timeoutMillis)
      throws InterruptedException {
    if (stateRevision == observed && !sessionClosed) {
      wait(timeoutMillis);
    }
    return stateRevision;
  }

  /**
   * Building the snapshot can itself bump the revision. When the directory fingerprint changes
   * (for HTTP, policy revision plus availability, e.g. "7:true"; otherwise the serialized room
   * list plus availability), waiters are woken.
   */
  public synchronized Map<String, Object> createStateSnapshot() {
    List<Map<String, Object>> rooms = new ArrayList<>();
    List<Map<String, Object>> joinedRooms = new ArrayList<>();
    boolean directoryAvailable = roomDirectory.isReady();
    if (directoryAvailable && !usesHttpRoomDirectory()) {
      try {
        for (RoomDefinition candidate : roomDirectory.findAccessibleRooms(authenticatedIdentity)) {
          rooms.add(createRoomSummary(candidate));
        }
      } catch (BridgeException directoryUnavailable) {
        directoryAvailable = false;
      }
    }
    String directorySignature = usesHttpRoomDirectory()
        ? ((HttpRoomDirectory) roomDirectory).getPolicyRevision() + ":" + directoryAvailable
        : Json.serialize(rooms) + directoryAvailable;
    if (!directorySignature.equals(this.directorySignature)) {
      this.directorySignature = directorySignature;
      publishStateChange();
    }
    for (RoomConversation conversation : conversations.values()) {
      // HTTP rooms are re-resolved on every snapshot; rooms no longer granted are left out of
      // joinedRooms.
      RoomDefinition current = usesHttpRoomDirectory()
          ? findCurrentHttpRoomDefinition(conversation.room.id)
          : conversation.room;
      if (current == null) {
        continue;
      }
      joinedRooms.add(Json.createObject(
          "id", conversation.room.id,
          "name", current.name,
          "phase", conversation.phase,
          "unread", conversation.unread,
          "participantCount", conversation.participants.size(),
          "archiveStatus", conversation.archiveStatus));
    }
    RoomConversation selected = room == null ? null : conversations.get(room.id);
    RoomDefinition selectedRoom = room;
    if (usesHttpRoomDirectory() && room != null) {
      selectedRoom = findCurrentHttpRoomDefinition(room.id);
    }
    boolean selectedRoomAuthorized = false;
    // Authorized only while the directory is available and the selected room is still listed (or,
    // for HTTP, still resolvable).
    if (selected != null && directoryAvailable) {
      if (usesHttpRoomDirectory()) {
        selectedRoomAuthorized = selectedRoom != null;
      } else {
        selectedRoomAuthorized = rooms.stream()
            .anyMatch(candidate -> selected.room.id.equals(candidate.get("id")));
      }
    }
    // When the room is not authorized, participants, messages and entry time are withheld; for
    // HTTP, room and archive are null too.
    return Json.createObject(
        "session", viewId,
        "revision", stateRevision,
        "csrf", csrf,
        "phase", phase,
        "detail", detail,
        "busy", operationInProgress,
        "user", authenticatedIdentity == null
            ? null
            : Json.createObject(
                "id", authenticatedIdentity.id,
                "name", authenticatedIdentity.displayName,
                "availability", availability),
        "directoryAvailable", directoryAvailable,
        "activeRoomAuthorized", selectedRoomAuthorized,
        "rooms", rooms,
        "joinedRooms", joinedRooms,
        "room", selectedRoom == null || (usesHttpRoomDirectory() && !selectedRoomAuthorized)
            ? null
            : createRoomSummary(selectedRoom),
        "roomEnteredAt", selectedRoomAuthorized ? selected.enteredAt : null,
        "roomPhase", selected == null ? "" : selected.phase,
        "participants", selectedRoomAuthorized ? new ArrayList<>(selected.participants) : Collections.emptyList(),
        "messages", selectedRoomAuthorized ? copyTranscriptForSnapshot(selected) : Collections.emptyList(),
        "archive", selected == null || (usesHttpRoomDirectory() && !selectedRoomAuthorized)
            ? null
            : Json.createObject(
                "status", selected.archiveStatus,
                "detail", selected.archiveDetail,
                "count", selected.archiveCount,
                "source", selected.archiveSource));
  }

  /**
   * Turns an access refusal into null; any other exception propagates.
   */
  private RoomDefinition findCurrentHttpRoomDefinition(String roomId) {
    try {
      return roomDirectory.requireRoomAccess(authenticatedIdentity, roomId);
    } catch (BridgeException noLongerAuthorized) {
      return null;
    }
  }

  public synchronized boolean isRoomContentEnabled() {
    return roomDirectory instanceof HttpRoomDirectory
        && ((HttpRoomDirectory) roomDirectory).isRoomContentEnabled();
  }

  public synchronized boolean isRoomContentPolicyKnown() {
    return roomDirectory instanceof HttpRoomDirectory
        && ((HttpRoomDirectory) roomDirectory).isRoomContentPolicyKnown();
  }

  public synchronized UserIdentity getAuthenticatedIdentity() {
    return authenticatedIdentity;
  }

  public synchronized Map<String, Object> createMonitoringView() {
    List<Map<String, Object>> rooms = new ArrayList<>();
    for (RoomConversation conversation : conversations.values()) {
      if ("IN_ROOM".equals(conversation.phase)) {
        rooms.add(Json.createObject("id", conversation.room.id, "name", conversation.room.name));
      }
    }
    return Json.createObject(
        "view", viewId,
        "identity", authenticatedIdentity == null ? "" : authenticatedIdentity.id,
        "name", authenticatedIdentity == null ? "" : authenticatedIdentity.displayName,
        "phase", phase,
        "createdAt", createdAt,
        "lastActionAt", lastUserActionAt,
        "eventStreams", activeEventStreams.get(),
        "rooms", rooms);
  }

  /**
   * Freezes each record into a new list, so the snapshot does not share the conversation's live
   * list.
   */
  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> copyTranscriptForSnapshot(RoomConversation conversation) {
    List<Map<String, Object>> snapshot = new ArrayList<>(conversation.messages.size());
    for (Map<String, Object> record : conversation.messages) {
      snapshot.add(TranscriptRecord.freeze(record));
    }
    return snapshot;
  }

  private Map<String, Object> createRoomSummary(RoomDefinition candidate) {
    return Json.createObject(
        "id", candidate.id,
        "name", candidate.name,
        "category", candidate.category,
        "description", candidate.description,
        "requiresPassword", candidate.requiresPassword);
  }

  /**
   * Idempotent: a second call returns null. The first call releases the directory's browser
   * session, bumps the generation, clears all state and hands back the transport so the caller can
   * close it without holding the lock.
   */
  public ChatTransport invalidateSessionAndDetachTransport() {
    synchronized (this) {
      if (sessionClosed) {
        return null;
      }
      sessionClosed = true;
      roomDirectory.releaseBrowserSession();
      sessionGeneration += 1L;
      ChatTransport detached = chatTransport;
      chatTransport = null;
      authenticatedIdentity = null;
      room = null;
      conversations.clear();
      phase = "SIGNED_OUT";
      detail = "Session ended.";
      operationInProgress = false;
      publishStateChange();
      return detached;
    }
  }

  /**
   * The transport is closed outside the session lock.
   */
  public void close() {
    ChatTransport transport = invalidateSessionAndDetachTransport();
    if (transport != null) {
      transport.close();
    }
  }
}
