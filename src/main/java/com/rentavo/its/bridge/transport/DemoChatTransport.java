/*
 * Simulates a chat backend entirely in memory: clients that sign in with one of five fixed
 * accounts register with a shared Hub and can then join rooms, exchange messages and read a
 * per-room history. Messages are appended to the Hub's history under the Hub's monitor and then
 * delivered straight to the listeners of other clients that joined the same room. Joining, leaving
 * and closing push a fresh participant list to everyone still in the room. A client must
 * authenticate before joining, and must join before sending.
 */
package com.rentavo.its.bridge.transport;

import com.rentavo.its.bridge.directory.RoomDefinition;
import com.rentavo.its.bridge.http.BridgeException;
import com.rentavo.its.bridge.security.UserIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process demo transport with fixed preview accounts; clients sharing a hub see each other's messages and history.
 */
public final class DemoChatTransport implements ChatTransport {

    private final Hub hub;
    private final Listener listener;
    private volatile UserIdentity identity;
    private volatile boolean closed;
    /**
     * Room ids this client has entered; peers read it concurrently to decide who receives messages
     * and appears in rosters.
     */
    private final Set<String> joined = ConcurrentHashMap.newKeySet();

    public static final class Hub {

        final Set<DemoChatTransport> clients = ConcurrentHashMap.newKeySet();
        /**
         * A plain HashMap, so every access must hold the Hub's monitor, as requestRoomArchive and
         * submitRoomText do.
         */
        final Map<String, List<ArchiveMessage>> history = new HashMap<>();

    }

    public DemoChatTransport(Hub hub, Listener listener) {
        this.hub = hub;
        this.listener = listener;
    }

    @Override
    public UserIdentity authenticateUser(String username, char[] password) {
        Map<String, String> accounts = new HashMap<>();
        accounts.put("watch.officer", "Communications Watch Officer");
        accounts.put("radio.supervisor", "Radio Watch Supervisor");
        accounts.put("observer", "Guest Observer");
        accounts.put("network.control", "Network Control Watchstander");
        accounts.put("duty.engineer", "Duty Engineer");
        // Trimming and lowercasing make " Observer " match the "observer" account, and the
        // canonical form becomes the identity id.
        String canonical = username.trim().toLowerCase(Locale.ROOT);
        if (!accounts.containsKey(canonical) || !Arrays.equals(password, "preview".toCharArray())) {
            throw new BridgeException(401, "Choose a demo account and use the preview password.");
        }
        // Credentials are checked first, so a closed client with bad credentials still gets the
        // 401 rather than 409.
        if (closed) {
            throw new BridgeException(409, "Session closed.");
        }
        identity = new UserIdentity(canonical, accounts.get(canonical));
        // Only signed-in clients enter the Hub, which makes them visible to peers' message
        // delivery and rosters.
        hub.clients.add(this);
        return identity;
    }

    @Override
    public void joinExistingRoom(RoomDefinition room) {
        if (closed || identity == null) {
            throw new BridgeException(409, "Sign in before entering a room.");
        }
        joined.add(room.id);
        // The snapshot is sent to every joined client, this one included, so the joiner receives
        // its own roster.
        publishParticipantSnapshot(room.id);
    }

    @Override
    public void requestRoomArchive(String roomId) {
        synchronized (hub) {
            // The copy keeps the listener from changing shared history; the callback runs while
            // the Hub lock is held, so it blocks other senders until it returns.
            listener.roomArchiveReceived(roomId, new ArrayList<>(hub.history.getOrDefault(roomId, Collections.emptyList())), "Demo history");
        }
    }

    @Override
    public void leaveRoom(String roomId) {
        joined.remove(roomId);
        publishParticipantSnapshot(roomId);
    }

    @Override
    public void changeAvailability(String availability) {
        listener.availabilityChanged(availability);
    }

    @Override
    public void submitRoomText(String roomId, String text) {
        if (closed || !joined.contains(roomId)) {
            throw new BridgeException(409, "Enter this room before sending.");
        }
        synchronized (hub) {
            List<ArchiveMessage> messages = hub.history.computeIfAbsent(roomId, ignored -> new ArrayList<>());
            messages.add(new ArchiveMessage(identity.displayName, text, System.currentTimeMillis()));
            // Keeps at most 1000 entries per room: the 1001st message drops index 0, the oldest.
            while (messages.size() > 1000) {
                messages.remove(0);
            }
        }
        // Delivery happens outside the Hub lock and skips the sender, so a client never receives
        // its own messages as events.
        for (DemoChatTransport peer : hub.clients) {
            if (peer != this && peer.joined.contains(roomId)) {
                peer.listener.roomMessageReceived(roomId, identity.id, identity.displayName, text);
            }
        }
    }

    private void publishParticipantSnapshot(String roomId) {
        // The TreeSet sorts names and merges duplicates, so two clients on the same account show
        // once.
        Set<String> names = new TreeSet<>();
        for (DemoChatTransport client : hub.clients) {
            if (client.joined.contains(roomId) && client.identity != null) {
                names.add(client.identity.displayName);
            }
        }
        for (DemoChatTransport client : hub.clients) {
            if (client.joined.contains(roomId)) {
                client.listener.roomParticipantsChanged(roomId, new ArrayList<>(names));
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        // Iterates a copy because leaveRoom removes from joined; each leave updates the room's
        // other members before this client leaves the Hub.
        for (String roomId : new ArrayList<>(joined)) {
            leaveRoom(roomId);
        }
        hub.clients.remove(this);
        identity = null;
    }

}
