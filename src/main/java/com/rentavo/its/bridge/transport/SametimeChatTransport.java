/*
 * Bridges one user's chat session onto the Sametime Java toolkit: it logs in with a password or
 * token, enters places as rooms, and turns toolkit callbacks into ChatTransport.Listener calls.
 * Authentication must run before any room call, because beginNativeAuthentication creates the
 * toolkit session, community service and places service that the room methods read. Each joined
 * room is a Membership in the memberships map. Every callback checks that its Membership is still
 * the mapped one and that the transport is open, so events from a left or replaced room are
 * dropped. close tears down rooms, then the login, then the toolkit, under the room-departure
 * monitor.
 */
package com.rentavo.its.bridge.transport;

import com.rentavo.its.bridge.config.BridgeConfiguration;
import com.rentavo.its.bridge.directory.RoomDefinition;
import com.rentavo.its.bridge.http.BridgeException;
import com.rentavo.its.bridge.security.UserIdentity;
import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.community.Login;
import com.lotus.sametime.community.LoginEvent;
import com.lotus.sametime.community.LoginListener;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.types.STUserInstance;
import com.lotus.sametime.core.types.STUserStatus;
import com.lotus.sametime.core.util.connection.Connection;
import com.lotus.sametime.core.util.connection.SocketConnection;
import com.lotus.sametime.places.MyMsgAdapter;
import com.lotus.sametime.places.MyselfEvent;
import com.lotus.sametime.places.Place;
import com.lotus.sametime.places.PlaceAdapter;
import com.lotus.sametime.places.PlaceEvent;
import com.lotus.sametime.places.PlaceMember;
import com.lotus.sametime.places.PlaceMemberEvent;
import com.lotus.sametime.places.PlacesService;
import com.lotus.sametime.places.SectionAdapter;
import com.lotus.sametime.places.SectionEvent;
import com.lotus.sametime.places.UserInPlace;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.ldap.LdapName;

public final class SametimeChatTransport implements ChatTransport {
  private final BridgeConfiguration configuration;
  private final ChatTransport.Listener listener;
  /**
   * Replaced on each authentication and cleared by close; readers copy them into locals so a
   * concurrent close cannot null them between checks.
   */
  private volatile STSession toolkit;
  private volatile CommunityService community;
  private volatile PlacesService places;
  /**
   * Set once under the instance lock in close and never reset; every public method and callback
   * tests it first.
   */
  private volatile boolean closed;
  /**
   * Completed by the loggedOut callback; close waits up to five seconds on it after calling
   * logout.
   */
  private final CompletableFuture<Void> loggedOut = new CompletableFuture<>();
  /**
   * Completed by either login callback, so close can tell whether a started login has resolved
   * before it decides whether to log out.
   */
  private final CompletableFuture<Void> nativeLoginSettled = new CompletableFuture<>();
  /**
   * Set just before the login request is sent, after the listener and connectivity are in place;
   * close waits on nativeLoginSettled only when this is true.
   */
  private boolean nativeLoginStarted;
  /**
   * Held by leaveRoom and by close's teardown, so departures run one at a time and close only logs
   * out after every room it found has been left.
   */
  private final Object roomDepartureMonitor = new Object();

  /**
   * Per-room state from entry to departure; the instance itself is the identity check, since a
   * retry or rejoin installs a new Membership under the same room id.
   */
  private static final class Membership {
    final RoomDefinition room;
    final Place place;
    final RoomPresenceTracker presenceTracker = new RoomPresenceTracker();
    final CompletableFuture<Void> entered = new CompletableFuture<>();
    final CompletableFuture<Void> left = new CompletableFuture<>();
    /**
     * Reason code from enterFailed, read by joinExistingRoom to decide whether to retry; it stays
     * zero when entry failed any other way.
     */
    volatile int entryFailureReason;
    /**
     * While archivePending is true, one history request awaits an answer. Whichever of the reply,
     * a decode failure, the timeout or leaveRoom clears it first settles the request, and this is
     * the scheduled failure to cancel.
     */
    volatile ScheduledFuture<?> archiveTimeout;
    final AtomicBoolean archivePending = new AtomicBoolean();

    Membership(RoomDefinition room, Place place) {
      this.room = room;
      this.place = place;
    }
  }

  /**
   * Keyed by room id; a concurrent map because toolkit callback threads read it while request
   * threads add and remove entries.
   */
  private final ConcurrentMap<String, Membership> memberships = new ConcurrentHashMap<>();
  /**
   * Completed with the verified identity by loggedIn, or failed by loggedIn's error path,
   * loggedOut or close; awaitVerifiedNativeIdentity blocks on it.
   */
  private final CompletableFuture<UserIdentity> authenticated = new CompletableFuture<>();
  /**
   * Ids of rooms left while still entered; joinExistingRoom retries its one specific entry failure
   * only for these, and a successful entry removes the id.
   */
  private final Set<String> recentlyDepartedRooms = ConcurrentHashMap.newKeySet();

  public SametimeChatTransport(BridgeConfiguration configuration, ChatTransport.Listener listener) {
    this.configuration = configuration;
    this.listener = listener;
  }

  @Override
  public UserIdentity authenticateUser(String userId, char[] password) throws Exception {
    beginNativeAuthentication(userId, password, false);
    return awaitVerifiedNativeIdentity();
  }

  @Override
  public UserIdentity authenticateWithSametimeToken(String requestedUserId, char[] token)
      throws Exception {
    try {
      // The finally clears the token array whether the login succeeds, is rejected or times out.
      beginNativeAuthentication(requestedUserId, token, true);
      UserIdentity identity = awaitVerifiedNativeIdentity();
      // The identity Sametime verified must match the one the token was presented for.
      if (!new LdapName(requestedUserId).equals(new LdapName(identity.id))) {
        throw new BridgeException(
            401, "Sametime returned a different identity. Sign in again.");
      }
      return identity;
    } finally {
      Arrays.fill(token, '\0');
    }
  }

  /**
   * Snapshots the services first so a concurrent close cannot null them mid-check. It waits up to
   * 30 seconds for the identity, then polls every 100 ms for up to another 30 seconds until the
   * places service is available, so the worst case is about a minute. A close or logout during
   * polling ends the wait with a 502.
   */
  private UserIdentity awaitVerifiedNativeIdentity() throws Exception {
    CommunityService nativeCommunity = community;
    PlacesService nativePlaces = places;
    if (closed || nativeCommunity == null || nativePlaces == null) {
      throw new BridgeException(409, "Session closed.");
    }
    // A rejected login surfaces here as an ExecutionException wrapping the 401 from loggedOut, and
    // no answer within 30 seconds as a TimeoutException.
    UserIdentity identity = authenticated.get(30, TimeUnit.SECONDS);
    long deadline = System.currentTimeMillis() + 30_000L;
    while (!nativePlaces.isServiceAvailable()) {
      if (closed || !nativeCommunity.isLoggedIn() || System.currentTimeMillis() > deadline) {
        throw new BridgeException(502, "Sametime Places service is unavailable.");
      }
      Thread.sleep(100L);
    }
    return identity;
  }

  /**
   * Synchronized with the state capture in close, so close either sees this call's toolkit and
   * community or this call sees closed and rejects. Each call builds a fresh toolkit session with
   * a random name and returns as soon as the login request is sent; the listener reports the
   * outcome.
   */
  private synchronized void beginNativeAuthentication(
      String userId, char[] credential, boolean usingToken) throws Exception {
    if (closed) throw new BridgeException(409, "Session closed.");
    toolkit = new STSession("ITS-Browser-" + UUID.randomUUID());
    toolkit.loadSemanticComponents();
    toolkit.start();
    community = (CommunityService) toolkit.getCompApi("com.lotus.sametime.community.STBase");
    places = (PlacesService) toolkit.getCompApi("com.lotus.sametime.places.PlacesComp");
    community.addLoginListener(
        new LoginListener() {
          public void loggedIn(LoginEvent loginEvent) {
            // Settles before the closed check, so close, which may be waiting on this future, is
            // released even when the login finishes after cancellation.
            nativeLoginSettled.complete(null);
            if (closed) return;
            try {
              Login login = loginEvent.getLogin();
              // Registers for later status changes, then reports the current status once, so the
              // listener starts with a known availability.
              login.addMyStatusListener(
                  statusEvent -> reportAvailability(statusEvent.getStatus()));
              reportAvailability(login.getMyStatus());
              STUserInstance instance = loginEvent.getLogin().getMyUserInstance();
              authenticated.complete(
                  new UserIdentity(instance.getId().getId(), instance.getName()));
            } catch (Exception e) {
              // Any failure while reading the login or user instance becomes a 502, so waiting
              // callers get a BridgeException rather than a toolkit exception.
              authenticated.completeExceptionally(
                  new BridgeException(502, "Sametime did not return a usable identity."));
            }
          }

          public void loggedOut(LoginEvent loginEvent) {
            // Both futures complete before the closed check; during close, this is the
            // acknowledgment the logout wait needs.
            nativeLoginSettled.complete(null);
            loggedOut.complete(null);
            if (closed) {
              return;
            }
            // If authenticated is already done, a login had succeeded and this is a dropped
            // connection; otherwise the server refused the login. The completeExceptionally below
            // only has an effect in the second case.
            String message =
                authenticated.isDone()
                    ? "Sametime disconnected. Sign out and sign in again."
                    : "Sametime sign-in was not accepted. Check your login and password.";
            authenticated.completeExceptionally(new BridgeException(401, message));
            // Pending room entries fail at once instead of waiting out their 30-second timeout.
            for (Membership membership : memberships.values()) {
              membership.entered.completeExceptionally(new BridgeException(502, message));
            }
            listener.connectionLost(message);
          }
        });
    // A single socket to the configured port with a 30-second timeout; automatic reconnect is
    // disabled, so a disconnect arrives at loggedOut instead of being restored by the toolkit.
    community.setConnectivity(
        new Connection[] {new SocketConnection(configuration.sametimePort, 30_000L)});
    community.disableAutomaticReconnect();
    if (closed) {
      throw new BridgeException(409, "Session closed.");
    }
    nativeLoginStarted = true;
    if (usingToken) {
      community.loginByToken(configuration.sametimeHost, userId, new String(credential));
    } else {
      // Password logins pass the user id through the configured alias resolution; token logins use
      // the id as given, which is what authenticateWithSametimeToken compares against.
      community.loginByPassword(
          configuration.sametimeHost,
          configuration.resolveSametimeLoginAlias(userId),
          credential);
    }
  }

  @Override
  public void joinExistingRoom(RoomDefinition room) throws Exception {
    long[] delaysMillis = {250, 500, 1_000, 1_000};
    for (int attempt = 0; attempt <= delaysMillis.length; attempt++) {
      Membership membership = beginNativeRoomEntry(room);
      try {
        membership.entered.get(30, TimeUnit.SECONDS);
        recentlyDepartedRooms.remove(room.id);
        return;
      } catch (Exception entryFailure) {
        // Removing the Membership makes its callbacks inactive; if the place had been entered,
        // leaveRoom also adds the id to recentlyDepartedRooms, which can make the next failure
        // retryable.
        leaveRoom(room.id);
        boolean retryableSelfPresence =
            membership.entryFailureReason == -2_130_640_896
                && recentlyDepartedRooms.contains(room.id);
        if (closed || !retryableSelfPresence || attempt == delaysMillis.length) {
          throw entryFailure;
        }
        Thread.sleep(delaysMillis[attempt]);
      }
    }
  }

  /** Start room entry without blocking for its confirmed completion. */
  private synchronized Membership beginNativeRoomEntry(RoomDefinition room) {
    if (closed) {
      throw new BridgeException(409, "Session closed.");
    }
    // Synchronized so the existing-entry check, the size limit and the put are atomic across
    // concurrent joins; an existing Membership is returned even while its entry is still pending.
    Membership existing = memberships.get(room.id);
    if (existing != null) return existing;
    // The cap counts entries that are not yet confirmed as well as entered rooms.
    if (memberships.size() >= configuration.maxJoinedRooms) {
      throw new BridgeException(409, "Leave a room before joining another.");
    }
    Place place =
        places.createPlace(room.id, room.name, EncLevel.ENC_LEVEL_DONT_CARE, room.placeType);
    Membership membership = new Membership(room, place);
    // Put before the listener is attached and before enter is called, so isActiveMembership is
    // already true when the first callback arrives.
    memberships.put(room.id, membership);
    place.addPlaceListener(
        new PlaceAdapter() {
          public void entered(PlaceEvent placeEvent) {
            // Message and member listeners can only be attached once the in-place and section
            // objects exist, so entered completes last and joinExistingRoom returns only after
            // they are in place.
            if (!isActiveMembership(membership)) return;
            try {
              place.getMyselfInPlace()
                  .addMyMsgListener(
                      new MyMsgAdapter() {
                        public void textReceived(MyselfEvent myselfEvent) {
                          if (!isActiveMembership(membership)) return;
                          PlaceMember sender = myselfEvent.getSender();
                          // Skips text with no sender or from this user's own member id, so the
                          // bridge does not echo its own messages back.
                          if (sender == null
                              || sender.getMemberId().equals(place.getMyselfInPlace().getMemberId()))
                            return;
                          // A sender that is a place member but not a UserInPlace is published
                          // under the fixed id room and the name Room.
                          UserInPlace actualSender =
                              sender instanceof UserInPlace otherUser ? otherUser : null;
                          String senderId =
                              actualSender == null ? "room" : actualSender.getId().getId();
                          String senderName =
                              actualSender == null ? "Room" : actualSender.getName();
                          String text = myselfEvent.getText();
                          publishCurrentRoomEvent(
                              membership,
                              () -> listener.roomMessageReceived(room.id, senderId, senderName, text));
                        }

                        public void dataReceived(MyselfEvent myselfEvent) {
                          receiveRoomArchive(membership, myselfEvent);
                        }
                      });
              place
                  .getMySection()
                  .addSectionListener(
                      new SectionAdapter() {
                        public void usersEntered(SectionEvent sectionEvent) {
                          // Each section change publishes the individual presence change first,
                          // then a full roster snapshot.
                          publishEnteredRoomMembers(membership, sectionEvent.getUsers());
                          publishParticipantSnapshot(membership, false);
                        }

                        public void userLeft(SectionEvent sectionEvent) {
                          publishDepartedRoomMember(membership, sectionEvent.getUser());
                          publishParticipantSnapshot(membership, false);
                        }
                      });
              // The initial snapshot also seeds the presence tracker with the current member ids
              // before entry is reported complete.
              publishParticipantSnapshot(membership, true);
              membership.entered.complete(null);
            } catch (Exception e) {
              membership.entered.completeExceptionally(
                  new BridgeException(502, "Could not initialize the room connection."));
            }
          }

          public void enterFailed(PlaceEvent placeEvent) {
            // The reason is stored before the future fails, so joinExistingRoom can read it after
            // get throws.
            membership.entryFailureReason = placeEvent.getReason();
            membership.entered.completeExceptionally(
                new BridgeException(403, "Sametime did not allow entry to this room."));
          }

          public void left(PlaceEvent placeEvent) {
            // Completes even for an inactive membership, because leaveRoom waits on it after
            // removing the Membership from the map.
            membership.left.complete(null);
            if (!isActiveMembership(membership)) {
              return;
            }
            publishCurrentRoomEvent(
                membership,
                () ->
                    listener.roomConnectionLost(
                        room.id, "Sametime ended this room connection. Leave and re-enter this room."));
          }

          // A send failure is reported as a lost room connection, since the code cannot tell
          // whether the text was delivered.
          public void sendFailed(PlaceMemberEvent memberEvent) {
            if (!isActiveMembership(membership)) {
              return;
            }
            publishCurrentRoomEvent(
                membership,
                () ->
                    listener.roomConnectionLost(
                        room.id,
                        "Message delivery is uncertain. Leave and re-enter this room before retrying."));
          }
        });
    // Called only after the listener is attached, so no entry callback can be missed.
    place.enter("", (short) 1, true);
    return membership;
  }

  /**
   * Compares by identity, not by room id: a Membership that was removed, or replaced by a newer
   * entry for the same room, is inactive.
   */
  private boolean isActiveMembership(Membership membership) {
    return !closed && memberships.get(membership.room.id) == membership;
  }

  /**
   * Hands the activity check to the listener as a supplier, so it can be evaluated when the
   * listener applies the event.
   */
  private void publishCurrentRoomEvent(Membership membership, Runnable eventPublication) {
    listener.applyCurrentRoomEvent(() -> isActiveMembership(membership), eventPublication);
  }

  /**
   * Stops after 1,000 members. Users without a name still feed the tracker's member ids but are
   * left out of the published name list.
   */
  private void publishParticipantSnapshot(Membership membership, boolean initialEvent) {
    if (!isActiveMembership(membership)) return;
    List<String> participants = new ArrayList<>();
    List<Integer> memberIds = new ArrayList<>();
    Enumeration<UserInPlace> users = membership.place.getMySection().getUsers();
    while (users.hasMoreElements() && memberIds.size() < 1_000) {
      UserInPlace user = users.nextElement();
      String name = user.getName();
      memberIds.add(user.getMemberId());
      if (name != null) participants.add(name);
    }
    if (initialEvent) {
      membership.presenceTracker.establishInitialRoster(memberIds);
    }
    publishCurrentRoomEvent(
        membership, () -> listener.roomParticipantsChanged(membership.room.id, participants));
  }

  private void publishEnteredRoomMembers(Membership membership, UserInPlace[] enteredUsers) {
    if (!isActiveMembership(membership) || enteredUsers == null) return;
    for (UserInPlace user : enteredUsers) {
      // Only members for which recordMemberEntered returns true are published, so the tracker
      // alone decides which entries count as new.
      if (user == null || !membership.presenceTracker.recordMemberEntered(user.getMemberId())) {
        continue;
      }
      String userId = user.getId().getId();
      String name = user.getName();
      publishCurrentRoomEvent(
          membership, () -> listener.roomPresenceChanged(membership.room.id, userId, name, true));
    }
  }

  private void publishDepartedRoomMember(Membership membership, UserInPlace user) {
    if (!isActiveMembership(membership) || user == null) return;
    if (!membership.presenceTracker.recordMemberLeft(user.getMemberId())) return;
    String userId = user.getId().getId();
    String name = user.getName();
    publishCurrentRoomEvent(
        membership, () -> listener.roomPresenceChanged(membership.room.id, userId, name, false));
  }

  @Override
  public void requestRoomArchive(String roomId) {
    Membership membership = memberships.get(roomId);
    if (membership == null || !isActiveMembership(membership)) {
      throw new BridgeException(409, "Enter the room before requesting history.");
    }
    // Only one history request per room may be outstanding.
    if (!membership.archivePending.compareAndSet(false, true)) {
      return;
    }
    // Scheduled before sending so a fast reply always finds a timer to cancel; the compareAndSet
    // inside lets it fail the request only if nothing else settled it first.
    membership.archiveTimeout =
        ArchiveTimeoutScheduler.schedule(
            () -> {
              if (isActiveMembership(membership) && membership.archivePending.compareAndSet(true, false)) {
                publishCurrentRoomEvent(membership,
                    () -> listener.roomArchiveFailed(roomId,
                        "The ITS logger has not returned room history. Live chat remains connected; leave and re-enter to retry."));
              }
            },
            25,
            TimeUnit.SECONDS);
    try {
      if (!isActiveMembership(membership)) {
        throw new BridgeException(409, "Room closed before requesting history.");
      }
      membership.place.getMySection().sendData(205, "100".getBytes(StandardCharsets.UTF_8));
    } catch (RuntimeException sendFailure) {
      // Undoing the flag and the timer after a failed send lets a later call try again.
      membership.archivePending.set(false);
      cancelArchiveTimeout(membership);
      throw sendFailure;
    }
  }

  private void cancelArchiveTimeout(Membership membership) {
    ScheduledFuture<?> timeout = membership.archiveTimeout;
    membership.archiveTimeout = null;
    if (timeout != null) {
      timeout.cancel(false);
    }
  }

  /**
   * Accepts a data packet only while a request is pending, when the codec recognizes its type, and
   * when the sender id matches one of the pipe-separated ids in sametime.archiveSenders, ignoring
   * case. Example: with the property set to A|B, a packet from user b is decoded, while one from C
   * is logged and dropped.
   */
  private void receiveRoomArchive(Membership membership, MyselfEvent myselfEvent) {
    if (!isActiveMembership(membership)
        || !membership.archivePending.get()
        || !ItsArchiveCodec.isArchivePacket(myselfEvent.getDataType())) {
      return;
    }
    if (!(myselfEvent.getSender() instanceof UserInPlace senderUser)) {
      return;
    }
    String senderId = senderUser.getId().getId();
    if (Arrays.stream(configuration.values.getProperty("sametime.archiveSenders", "").split("\\|"))
        .noneMatch(senderId::equalsIgnoreCase)) {
      System.err.println("Ignored archive from unconfigured canonical logger: " + senderId);
      return;
    }
    try {
      // Decoding runs before the final check, so a packet arriving after the request settled is
      // decoded and then discarded.
      List<ArchiveMessage> messages =
          ItsArchiveCodec.decodeArchivePacket(myselfEvent.getDataType(), myselfEvent.getData());
      // Only the still-pending request of the current membership accepts the archive.
      if (isActiveMembership(membership) && membership.archivePending.compareAndSet(true, false)) {
        cancelArchiveTimeout(membership);
        String senderName = senderUser.getName();
        publishCurrentRoomEvent(
            membership, () -> listener.roomArchiveReceived(membership.room.id, messages, senderName));
      }
    } catch (Exception e) {
      // A decode failure ends the request with a failure event, but only if nothing else settled
      // it first.
      if (membership.archivePending.compareAndSet(true, false)) {
        cancelArchiveTimeout(membership);
        publishCurrentRoomEvent(membership,
            () -> listener.roomArchiveFailed(membership.room.id,
                "Room history could not be decoded safely. Live chat remains available."));
      }
    }
  }

  @Override
  public void leaveRoom(String roomId) {
    synchronized (roomDepartureMonitor) {
      Membership membership = memberships.remove(roomId);
      if (membership == null) return;
      membership.entered.completeExceptionally(new BridgeException(409, "Room left."));
      membership.archivePending.set(false);
      cancelArchiveTimeout(membership);
      try {
        // Only a place that is still entered needs an explicit departure.
        if (membership.place.isInPlace()) {
          recentlyDepartedRooms.add(roomId);
          membership.place.leave(0);
          awaitNativeCleanupEvent(membership.left, "room departure");
        }
      } finally {
        membership.place.close();
      }
    }
  }

  /**
   * Waits up to five seconds and only logs on timeout, failure or interruption, restoring the
   * interrupt flag, so teardown continues if the toolkit never acknowledges.
   */
  private void awaitNativeCleanupEvent(CompletableFuture<Void> event, String description) {
    try {
      event.get(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      System.err.println("Native cleanup interrupted during " + description + ".");
    } catch (ExecutionException | TimeoutException e) {
      System.err.println(
          "Native cleanup did not acknowledge " + description + " within its deadline.");
    }
  }

  @Override
  public void changeAvailability(String status) {
    CommunityService currentCommunity = community;
    if (closed || currentCommunity == null || !currentCommunity.isLoggedIn()) {
      throw new BridgeException(409, "Sign in to change your availability.");
    }
    int type;
    String description;
    switch (status) {
      case "online" -> {
        type = 32;
        description = "Online";
      }
      case "meeting" -> {
        type = 8;
        description = "In a Meeting";
      }
      case "busy" -> {
        type = 128;
        description = "Busy";
      }
      default -> throw new BridgeException(400, "Unsupported availability.");
    }
    currentCommunity.getLogin().changeMyStatus(new STUserStatus((short) type, 0, description));
  }

  /**
   * Several type numbers collapse into away and online; any unlisted type is reported as unknown
   * rather than rejected.
   */
  private void reportAvailability(STUserStatus status) {
    if (closed || status == null) return;
    String availability =
        switch (status.getStatusType()) {
          case 128 -> "busy";
          case 8 -> "meeting";
          case 64, 96 -> "away";
          case 32, 544 -> "online";
          case 0 -> "offline";
          default -> "unknown";
        };
    listener.availabilityChanged(availability);
  }

  @Override
  public void submitRoomText(String roomId, String text) {
    Membership membership = memberships.get(roomId);
    if (membership == null || !isActiveMembership(membership)) {
      throw new BridgeException(409, "Enter this room before sending.");
    }
    membership.place.getMySection().sendText(text);
  }

  @Override
  public void close() {
    final CommunityService nativeCommunity;
    final STSession nativeToolkit;
    synchronized (this) {
      if (closed) {
        return;
      }
      closed = true;
      nativeCommunity = community;
      nativeToolkit = toolkit;
      community = null;
      toolkit = null;
    }
    authenticated.completeExceptionally(new BridgeException(409, "Session closed."));
    synchronized (roomDepartureMonitor) {
      // The key set is copied because leaveRoom removes entries during the loop; a room whose
      // cleanup throws is logged so the others are still left.
      for (String roomId : new ArrayList<>(memberships.keySet())) {
        try {
          leaveRoom(roomId);
        } catch (RuntimeException e) {
          System.err.println("Native room cleanup failed: " + e.getClass().getSimpleName());
        }
      }
      try {
        // Example: close during a pending login waits up to five seconds for loggedIn or
        // loggedOut; isLoggedIn then decides whether a logout is needed.
        if (nativeCommunity != null
            && nativeLoginStarted
            && !nativeLoginSettled.isDone()) {
          awaitNativeCleanupEvent(nativeLoginSettled, "login completion during cancellation");
        }
        if (nativeCommunity != null && nativeCommunity.isLoggedIn()) {
          nativeCommunity.logout();
          awaitNativeCleanupEvent(loggedOut, "logout");
        }
      } finally {
        if (nativeToolkit != null) {
          try {
            nativeToolkit.stop();
          } finally {
            nativeToolkit.unloadSession();
          }
        }
      }
    }
  }
}
