/*
 * Runs an in-process chat backend for load tests whose Hub holds shared rooms keyed by id, each
 * seeded with synthetic history and a set of member transports. Clients sign in only with ids of
 * the form load-user-NNNN, join rooms to send text, and request archives that are answered after a
 * short random delay on the Hub's scheduler. Sends append to the room's capped history under the
 * room's monitor and then go straight to other live members' listeners. Close the Hub to stop its
 * scheduler.
 */
package com.rentavo.its.bridge.transport;

import com.rentavo.its.bridge.directory.RoomDefinition;
import com.rentavo.its.bridge.http.BridgeException;
import com.rentavo.its.bridge.security.UserIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Self-contained synthetic chat transport for load tests.
 *
 * All participants in a Hub are synthetic.
 */
public final class LoadTestChatTransport implements ChatTransport {

    public static final class Hub implements AutoCloseable {

        private final ConcurrentMap<String, Room> rooms = new ConcurrentHashMap<>();
        private final int seedMessages;
        /**
         * Executors' default thread factory makes non-daemon threads, so these keep the JVM alive
         * until the Hub is closed.
         */
        private final ScheduledExecutorService archiveReplies = Executors.newScheduledThreadPool(2);

        public Hub() {
            this(20);
        }

        /**
         * Creates a hub whose rooms start with the given number of synthetic history entries.
         *
         * @param seedMessages zero through 1000 entries, ordered by synthetic timestamp
         */
        public Hub(int seedMessages) {
            // Keeps seeded history inside the 1000-entry cap that submitRoomText enforces.
            if (seedMessages < 0 || seedMessages > 1000) {
                throw new IllegalArgumentException("Invalid synthetic history size");
            }
            this.seedMessages = seedMessages;
        }

        private Room findRoom(String roomId) {
            // Rooms are created and seeded lazily on first lookup; with 20 seeds, entry 0 is
            // stamped 20 seconds before now and entry 19 one second before now. leaveRoom and
            // archive replies also go through here, so they can create rooms too.
            return rooms.computeIfAbsent(roomId, ignored -> {
                Room room = new Room();
                for (int index = 0; index < seedMessages; index++) {
                    room.history.add(new ArchiveMessage("Local history", "Synthetic earlier entry " + index,
                            System.currentTimeMillis() - (seedMessages - index) * 1000L));
                }
                return room;
            });
        }

        @Override
        public void close() {
            archiveReplies.shutdownNow();
        }

    }

    private static final class Room {

        /**
         * Members are iterated without the room lock, relying on the concurrent set for safe
         * iteration.
         */
        final Set<LoadTestChatTransport> members = ConcurrentHashMap.newKeySet();
        // Guarded by the room's monitor.
        final List<ArchiveMessage> history = new ArrayList<>();

    }

    private final Hub hub;
    private final Listener listener;
    private final Set<String> joinedRooms = ConcurrentHashMap.newKeySet();
    private volatile UserIdentity identity;
    private volatile boolean closed;

    public LoadTestChatTransport(Hub hub, Listener listener) {
        this.hub = hub;
        this.listener = listener;
    }

    @Override
    public UserIdentity authenticateUser(String userId, char[] password) {
        // The id must match exactly, e.g. "load-user-0042"; the client is not registered anywhere
        // until it joins a room.
        if (closed || !userId.matches("load-user-[0-9]{4}") || !Arrays.equals(password, "local-load-only".toCharArray())) {
            throw new BridgeException(401, "Use an explicit synthetic load-test identity.");
        }
        identity = new UserIdentity(userId, userId);
        return identity;
    }

    @Override
    public void joinExistingRoom(RoomDefinition room) {
        if (closed || identity == null) {
            throw new BridgeException(409, "Synthetic session is closed.");
        }
        joinedRooms.add(room.id);
        // The room is recorded locally before joining the shared members, and the joiner is
        // included in the roster it is sent.
        Room sharedRoom = hub.findRoom(room.id);
        sharedRoom.members.add(this);
        publishParticipants(room.id, sharedRoom);
    }

    @Override
    public void requestRoomArchive(String roomId) {
        // The reply waits 30 to 200 ms (the upper bound of nextInt is exclusive) and runs on a Hub
        // worker thread, not the caller's.
        hub.archiveReplies.schedule(() -> {
            // Checked when the reply runs, so replies for rooms left or clients closed during the
            // delay are dropped.
            if (closed || !joinedRooms.contains(roomId)) {
                return;
            }
            Room sharedRoom = hub.findRoom(roomId);
            List<ArchiveMessage> snapshot;
            synchronized (sharedRoom) {
                snapshot = new ArrayList<>(sharedRoom.history);
            }
            listener.roomArchiveReceived(roomId, snapshot, "Local synthetic archive");
        }, ThreadLocalRandom.current().nextInt(30, 201), TimeUnit.MILLISECONDS);
    }

    @Override
    public void changeAvailability(String availability) {
        listener.availabilityChanged(availability);
    }

    @Override
    public void submitRoomText(String roomId, String text) {
        if (closed || !joinedRooms.contains(roomId)) {
            throw new BridgeException(409, "Synthetic room is not joined.");
        }
        Room sharedRoom = hub.findRoom(roomId);
        // Identity is read once so the stored history entry and the delivered event name the same
        // sender.
        UserIdentity sender = identity;
        synchronized (sharedRoom) {
            sharedRoom.history.add(new ArchiveMessage(sender.displayName, text, System.currentTimeMillis()));
            // Keeps each room at 1000 entries, dropping the oldest first.
            while (sharedRoom.history.size() > 1000) {
                sharedRoom.history.remove(0);
            }
        }
        for (LoadTestChatTransport member : sharedRoom.members) {
            // Delivery runs outside the room lock and skips both the sender and closed members.
            if (member != this && !member.closed) {
                member.listener.roomMessageReceived(roomId, sender.id, sender.displayName, text);
            }
        }
    }

    /**
     * Submits one thousand large synthetic messages.
     *
     * @param roomId a room already joined by this client
     */
    public void simulateSlowReaderBurst(String roomId) {
        // Each message carries 8000 filler characters; because history is capped, the room keeps
        // only the last 1000 entries however many bursts run.
        char[] pattern = new char[8_000];
        Arrays.fill(pattern, 'x');
        String largeText = new String(pattern);
        for (int index = 0; index < 1_000; index++) {
            submitRoomText(roomId, "Synthetic slow-reader probe " + index + " " + largeText);
        }
    }

    @Override
    public void leaveRoom(String roomId) {
        joinedRooms.remove(roomId);
        Room sharedRoom = hub.findRoom(roomId);
        sharedRoom.members.remove(this);
        publishParticipants(roomId, sharedRoom);
    }

    private void publishParticipants(String roomId, Room sharedRoom) {
        // Every notified member receives this same list instance.
        List<String> participants = new ArrayList<>();
        for (LoadTestChatTransport member : sharedRoom.members) {
            if (!member.closed && member.identity != null) {
                participants.add(member.identity.displayName);
            }
        }
        for (LoadTestChatTransport member : sharedRoom.members) {
            if (!member.closed) {
                member.listener.roomParticipantsChanged(roomId, participants);
            }
        }
    }

    @Override
    public void close() {
        // Setting closed first makes publishParticipants leave this client out of the rosters and
        // skip notifying it while it leaves each room.
        closed = true;
        for (String roomId : new ArrayList<>(joinedRooms)) {
            leaveRoom(roomId);
        }
    }

}
