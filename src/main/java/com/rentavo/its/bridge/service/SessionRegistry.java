/*
 * Tracks live browser sessions by id and guards their creation with a global session cap plus
 * per-minute creation and sign-in limits. The map and all counters change only under this object's
 * monitor. Transport closing runs on a separate cleanup pool, outside that monitor. Every session
 * shares the lifecycle and message worker pools and one measurements object. A 15-second timer
 * retires sessions that have been idle too long or are older than eight hours. close() stops the
 * timer, retires every session, hands discarded queued work back to its owner, then waits briefly
 * for pending transport closes.
 */
package com.rentavo.its.bridge.service;

import com.rentavo.its.bridge.config.BridgeConfiguration;
import com.rentavo.its.bridge.directory.HttpRoomDirectory;
import com.rentavo.its.bridge.directory.RoomDirectory;
import com.rentavo.its.bridge.http.BridgeException;
import com.rentavo.its.bridge.transport.ChatTransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/** Thread-safe browser-session registry. Sessions are detached and transports closed without holding this object's monitor. */
public final class SessionRegistry implements AutoCloseable {
    /**
     * Read and written only inside synchronized methods or blocks.
     */
    private final Map<String, BrowserSession> sessions = new HashMap<>();
    private final OperationalMeasurements measurements = new OperationalMeasurements();
    private final ThreadPoolExecutor workers;
    private final ThreadPoolExecutor messageWorkers;
    /**
     * The queue holds at least 64 tasks, or one per allowed session if larger, so a close for each
     * session can usually be queued; a full queue falls back to running the close inline.
     */
    private final ThreadPoolExecutor cleanup;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final BridgeConfiguration configuration;
    private final RoomDirectory directory;
    private final Function<ChatTransport.Listener, ChatTransport> factory;
    /**
     * Sessions already removed from the map whose transport close has not finished; they still
     * count toward maxSessions.
     */
    private int retiring;
    private int loginAttempts;
    private int creations;
    /**
     * Start of the current one-minute window. It is zero at first, so the first call always opens
     * a new window.
     */
    private long loginWindow;
    private long creationWindow;
    /**
     * Set once by close(); afterwards createBrowserSession always refuses.
     */
    private boolean stopping;

    public SessionRegistry(BridgeConfiguration configuration, RoomDirectory directory,
            Function<ChatTransport.Listener, ChatTransport> factory) {
        this.configuration = configuration;
        this.directory = directory;
        this.factory = factory;
        this.workers = createOperationPool(configuration.lifecycleWorkers, configuration.operationQueueCapacity);
        this.messageWorkers = createOperationPool(configuration.messageWorkers, configuration.operationQueueCapacity);
        this.cleanup = createOperationPool(configuration.cleanupWorkers,
                Math.max(64, configuration.maxSessions));
        // The single timer thread runs the expiry check every 15 s, starting 15 s after
        // construction, so runs never overlap.
        timer.scheduleAtFixedRate(this::closeExpiredSessions, 15, 15, TimeUnit.SECONDS);
    }

    private static ThreadPoolExecutor createOperationPool(int poolSize, int queueCapacity) {
        // Core and maximum size are equal, so the pool never grows past poolSize; extra tasks wait
        // in the bounded array queue, and execute throws RejectedExecutionException when it is
        // full.
        return new ThreadPoolExecutor(poolSize, poolSize, 0, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queueCapacity));
    }

    public synchronized BrowserSession createBrowserSession() {
        // Closing sessions count too: with a cap of 100, 98 live plus 2 retiring sessions is
        // refused.
        if (stopping || sessions.size() + retiring >= configuration.maxSessions) {
            throw new BridgeException(503, "The bridge has reached its development session limit. Please try again shortly.");
        }
        long now = System.currentTimeMillis();
        // Fixed window, reset once more than 60 s have passed since it opened. With a limit of 10,
        // the 11th creation in a window fails; refused calls still use up the budget because the
        // count rises before the check. Calls refused by the cap above do not count.
        if (now - creationWindow > 60_000) {
            creationWindow = now;
            creations = 0;
        }
        creations++;
        if (creations > configuration.sessionCreationsPerMinute) {
            throw new BridgeException(429, "Too many new sessions. Please wait a minute.");
        }
        BrowserSession session = new BrowserSession(directory.forBrowserSession(), factory, workers,
                messageWorkers, measurements, configuration.maxJoinedRooms);
        sessions.put(session.id, session);
        return session;
    }

    public synchronized BrowserSession findBrowserSession(String sessionId) {
        BrowserSession session = sessions.get(sessionId);
        if (session != null) {
            // Any lookup counts as activity, since lastSeen is the idle clock that
            // closeExpiredSessions checks.
            session.lastSeen = System.currentTimeMillis();
        }
        return session;
    }

    /**
     * Same fixed-window scheme as session creation, but one counter shared by all callers rather
     * than per user.
     */
    public synchronized void checkLoginRateLimit() {
        long now = System.currentTimeMillis();
        if (now - loginWindow > 60_000) {
            loginWindow = now;
            loginAttempts = 0;
        }
        loginAttempts++;
        if (loginAttempts > configuration.loginAttemptsPerMinute) {
            throw new BridgeException(429, "Too many sign-in attempts. Please wait a minute.");
        }
    }

    public void closeBrowserSession(BrowserSession session) {
        synchronized (this) {
            // Removing under the lock makes closing idempotent. A repeated call, or the timer
            // racing an explicit close, returns here, so retiring is raised only once per session.
            if (sessions.remove(session.id) == null) {
                return;
            }
            retiring++;
        }
        // Detaching happens outside the monitor, as the class contract requires.
        ChatTransport transport = session.invalidateSessionAndDetachTransport();
        Runnable cleanupTask = () -> {
            try {
                if (transport != null) {
                    transport.close();
                }
            } finally {
                // retiring is lowered in finally even if close throws, so capacity is always given
                // back.
                synchronized (this) {
                    retiring--;
                }
            }
        };
        try {
            cleanup.execute(cleanupTask);
        } catch (RejectedExecutionException rejected) {
            cleanupTask.run();
        }
    }

    public synchronized boolean isSessionActive(BrowserSession session) {
        // Identity comparison, so an old session object returns false once it has been removed,
        // even if something else sits under that id.
        return sessions.get(session.id) == session;
    }

    /**
     * Candidates are collected under the lock and closed after it is released, because
     * closeBrowserSession takes the lock itself and then closes transports outside it.
     */
    private void closeExpiredSessions() {
        List<BrowserSession> expired = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (BrowserSession session : sessions.values()) {
                // With a 600-second timeout, a session last seen 601 s ago is idle. The eight-hour
                // limit applies however active the session is.
                boolean idleTooLong = now - session.lastSeen > configuration.sessionTimeoutSeconds * 1000L;
                boolean oldSession = now - session.createdAt > 8L * 60L * 60L * 1000L;
                if (idleTooLong || oldSession) {
                    expired.add(session);
                }
            }
        }
        for (BrowserSession session : expired) closeBrowserSession(session);
    }

    public OperationalMeasurements getMeasurements() {
        return measurements;
    }

    /** Aggregates load figures over all browser sessions; with details, also lists rooms and signed-in users. */
    public Map<String, Object> createLoadSnapshot(boolean includeDetails) {
        List<BrowserSession> activeSessions;
        // Copies the sessions under the lock, then builds each monitoring view without holding it.
        synchronized (this) { activeSessions = new ArrayList<>(sessions.values()); }

        Set<String> signedInUsers = new HashSet<>();
        Set<String> recentlyActiveUsers = new HashSet<>();
        Map<String, Map<String, Object>> roomsById = new LinkedHashMap<>();
        List<Map<String, Object>> users = new ArrayList<>();
        int anonymousSessions = 0;
        int roomMemberships = 0;
        int eventStreams = 0;
        long now = System.currentTimeMillis();
        for (BrowserSession session : activeSessions) {
            Map<String, Object> user = session.createMonitoringView();
            eventStreams += ((Number) user.get("eventStreams")).intValue();
            // Removes the identity from the per-user view. An empty identity marks an anonymous
            // session, which adds its event streams but none of its rooms.
            String identity = (String) user.remove("identity");
            if (identity.isEmpty()) {
                anonymousSessions++;
                continue;
            } else {
                // Lowercased so one user signed in from several sessions, in any letter case,
                // counts once.
                signedInUsers.add(identity.toLowerCase(Locale.ROOT));
                long lastActionAt = ((Number) user.get("lastActionAt")).longValue();
                // 300000 ms is five minutes, matching the activityWindowSeconds of 300 reported
                // below.
                if (now - lastActionAt <= 300_000) {
                    recentlyActiveUsers.add(identity.toLowerCase(Locale.ROOT));
                }
            }
            // The first session seen for a room supplies its fields, and memberships counts
            // signed-in sessions in it. Two users in room A give memberships 2, roomMemberships 2
            // and activeRooms 1.
            for (Map<String, Object> room : (List<Map<String, Object>>) user.get("rooms")) {
                String id = (String) room.get("id");
                Map<String, Object> aggregate = roomsById.get(id);
                if (aggregate == null) {
                    aggregate = new LinkedHashMap<>(room);
                    aggregate.put("memberships", 0);
                    roomsById.put(id, aggregate);
                }
                aggregate.put("memberships", ((Number) aggregate.get("memberships")).intValue() + 1);
                roomMemberships++;
            }
            if (includeDetails) users.add(user);
        }

        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("browserSessions", activeSessions.size());
        snapshot.put("eventStreams", eventStreams);
        snapshot.put("signedInUsers", signedInUsers.size());
        snapshot.put("recentlyActiveUsers", recentlyActiveUsers.size());
        snapshot.put("anonymousSessions", anonymousSessions);
        snapshot.put("activeRooms", roomsById.size());
        snapshot.put("roomMemberships", roomMemberships);
        snapshot.put("activityWindowSeconds", 300);
        if (includeDetails) {
            snapshot.put("rooms", new ArrayList<>(roomsById.values()));
            snapshot.put("users", users);
        }
        return snapshot;
    }

    public void notifyPresentationSettingsChanged() {
        List<BrowserSession> activeSessions;
        synchronized (this) { activeSessions = new ArrayList<>(sessions.values()); }
        // Notifies a snapshot outside the lock, so session callbacks never run under the registry
        // monitor.
        for (BrowserSession session : activeSessions) session.notifyPresentationSettingsChanged();
    }

    public synchronized int getActiveSessionCount() { return sessions.size(); }
    public synchronized int getClosingSessionCount() { return retiring; }
    /**
     * Covers only the lifecycle and message pools, not cleanup; executor counts are approximate.
     */
    public int getActiveOperationCount() { return workers.getActiveCount() + messageWorkers.getActiveCount(); }
    public int getQueuedOperationCount() { return workers.getQueue().size() + messageWorkers.getQueue().size(); }
    public Map<String, Object> getOperationPoolMetrics() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("activeLifecycleOperations", workers.getActiveCount());
        metrics.put("queuedLifecycleOperations", workers.getQueue().size());
        metrics.put("activeMessageOperations", messageWorkers.getActiveCount());
        metrics.put("queuedMessageOperations", messageWorkers.getQueue().size());
        return metrics;
    }
    public int getQueuedCleanupCount() { return cleanup.getQueue().size(); }
    public Map<String, Object> getDirectoryMeasurements() {
        // Only an HttpRoomDirectory exposes measurements; any other directory reports an empty
        // map.
        return directory instanceof HttpRoomDirectory ? ((HttpRoomDirectory) directory).measurements() : Collections.emptyMap();
    }
    public String getDirectorySourceName() { return directory.getSourceName(); }
    public boolean isDirectoryReady() { return directory.isReady(); }

    @Override
    public void close() {
        List<BrowserSession> activeSessions;
        // stopping is set in the same locked step as the snapshot, so later createBrowserSession
        // calls refuse, and no session can slip in after the snapshot.
        synchronized (this) { stopping = true; activeSessions = new ArrayList<>(sessions.values()); }
        timer.shutdownNow();
        // Retirements are queued on the cleanup pool before it is shut down, so their transport
        // closes still run.
        for (BrowserSession session : activeSessions) closeBrowserSession(session);

        // Queued operations will never run; tell each pending one that it was discarded.
        List<Runnable> cancelledOperations = new ArrayList<>(workers.shutdownNow());
        cancelledOperations.addAll(messageWorkers.shutdownNow());
        for (Runnable cancelled : cancelledOperations) {
            if (cancelled instanceof BrowserSession.PendingOperation) {
                ((BrowserSession.PendingOperation) cancelled).discardBeforeExecution();
            }
        }

        // Lets queued transport closes finish for up to 10 s, then interrupts whatever remains.
        cleanup.shutdown();
        try {
            if (!cleanup.awaitTermination(10, TimeUnit.SECONDS)) cleanup.shutdownNow();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag after forcing shutdown, so the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
            cleanup.shutdownNow();
        }
    }
}
