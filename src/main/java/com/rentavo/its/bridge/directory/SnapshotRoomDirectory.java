/*
 * Serves room lookups from a properties snapshot file, refusing service when the file is missing,
 * over size, for another database or replica, or too old. Every public call goes through one
 * synchronized loader that reparses at most once a second and checks freshness on every call. It
 * then hands the call to a ConfiguredRoomDirectory built from the parsed values. Load failures
 * show up as false readiness or a 503 BridgeException.
 */
package com.rentavo.its.bridge.directory;

import com.rentavo.its.bridge.config.BridgeConfiguration;
import com.rentavo.its.bridge.http.BridgeException;
import com.rentavo.its.bridge.security.UserIdentity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

public final class SnapshotRoomDirectory implements RoomDirectory {
    private final Path snapshotFile;
    private final String expectedDatabase;
    private final String expectedReplicaId;
    /**
     * The cache, generatedAt and lastReadAt are shared state guarded by the synchronized loader;
     * both times are milliseconds compared with System.currentTimeMillis.
     */
    private ConfiguredRoomDirectory cachedDirectory;
    private long generatedAt;
    private long lastReadAt;

    public SnapshotRoomDirectory(BridgeConfiguration configuration) throws IOException {
        this.snapshotFile = configuration.roomCatalog;
        this.expectedDatabase = configuration.values.getProperty("domino.database", "").trim();
        this.expectedReplicaId = configuration.values.getProperty("domino.expectedReplicaId", "").trim();
        // The replica guard must be exactly 16 hex digits, and a blank database property fails
        // because trimming leaves it empty.
        if (this.snapshotFile == null || this.expectedDatabase.isEmpty() || !this.expectedReplicaId.matches("[A-Fa-f0-9]{16}")) {
            throw new IOException("Snapshot directory requires file, database and replica guards");
        }
        // Reading here makes construction fail when the snapshot is absent or invalid at startup,
        // not on the first request.
        readFreshDirectory();
    }

    private synchronized ConfiguredRoomDirectory readFreshDirectory() throws IOException {
        long now = System.currentTimeMillis();
        if (!Files.isRegularFile(snapshotFile)) {
            cachedDirectory = null;
            throw new IOException("Private directory publication is missing");
        }
        // Re-read the snapshot file at most once per second.
        if (cachedDirectory == null || now - lastReadAt >= 1000L) {
            // Clearing first means any failure below leaves no cache, so the next call reparses at
            // once instead of waiting out the window; lastReadAt stays unchanged.
            cachedDirectory = null;
            // The 4 MiB limit (4,194,304 bytes) is checked before any parsing.
            if (Files.size(snapshotFile) > 4L * 1024L * 1024L) {
                throw new IOException("Directory snapshot exceeds its size limit");
            }
            Properties values = new Properties();
            try (InputStream input = Files.newInputStream(snapshotFile)) {
                values.load(input);
            }
            // Missing keys read as empty and so always fail, since both expected values are
            // non-empty.
            if (!expectedDatabase.equalsIgnoreCase(values.getProperty("snapshot.database", ""))
                    || !expectedReplicaId.equalsIgnoreCase(values.getProperty("snapshot.replicaId", ""))) {
                throw new IOException("Directory snapshot database guard failed");
            }
            try {
                generatedAt = Long.parseLong(values.getProperty("snapshot.generatedAt", ""));
            } catch (NumberFormatException error) {
                throw new IOException("Invalid directory snapshot timestamp");
            }
            cachedDirectory = new ConfiguredRoomDirectory(values, false);
            lastReadAt = now;
        }
        // Reject snapshots older than 15 seconds or more than 1 second in the future.
        if (generatedAt > now + 1000L || now - generatedAt >= 15000L) {
            cachedDirectory = null;
            throw new IOException("Directory snapshot is stale or from the future");
        }
        return cachedDirectory;
    }

    @Override
    public boolean isReady() {
        try {
            readFreshDirectory();
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    @Override
    public String getSourceName() {
        return "domino-private-worker";
    }

    @Override
    public List<RoomDefinition> findAccessibleRooms(UserIdentity identity) {
        try {
            return readFreshDirectory().findAccessibleRooms(identity);
        } catch (IOException error) {
            // Both lookups turn any load failure into status 503 and drop the IOException message.
            throw new BridgeException(503, "Room directory unavailable. Entry and sending are paused.");
        }
    }

    @Override
    public RoomDefinition requireRoomAccess(UserIdentity identity, String roomId) {
        try {
            return readFreshDirectory().requireRoomAccess(identity, roomId);
        } catch (IOException error) {
            throw new BridgeException(503, "Room directory unavailable. Entry and sending are paused.");
        }
    }
}
