/*
 * The Domino directory's jobs through the Notes API stand-in, each with a data file the test writes:
 * BridgeMain --check-directory, the bridge with provider domino (rooms per access list, Readers and
 * password, edits followed, 503 after a replica change), and DominoDirectoryWorker publishing the
 * snapshot that a proxied bridge with provider snapshot serves until it goes stale.
 */
package com.rentavo.its.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentavo.its.bridge.BridgeFixture.Browser;
import com.rentavo.its.bridge.directory.DominoDirectoryWorker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test shares one temporary folder for the data file, the configurations and the snapshot.
 * The bridge field is set only by a test that starts a bridge, so the teardown can close it.
 */
class DominoDirectoryJobsTest {
    /**
     * The room id that is posted to the enter endpoint once the directory stops being ready. The
     * same id names Operations Room in the snapshot and Domino data of the other Domino tests.
     */
    static final String OPERATIONS = "C1A2B3C4D5E6F708192A3B4C5D6E7F80";
    @TempDir Path folder;
    BridgeFixture bridge;

    /**
     * Runs after each test, even a failed one. A started bridge is closed and the
     * domino.standin.data property is cleared, so the next test does not inherit either.
     */
    @AfterEach void stop() {
        if (bridge != null) bridge.close();
        System.clearProperty("domino.standin.data");
    }

    @Test void checkDirectoryPassesTheGuardedRoomsAndOnlyForTheDominoProvider() throws Exception {
        BridgeFixture.writeDominoData(folder);
        Path config = BridgeFixture.writeDominoConfig(folder);
        // main prints its verdict to System.out, so the stream is swapped for an auto-flushing
        // buffer. The finally block puts the console back even if main throws.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            BridgeMain.main(new String[] {"--check-directory", config.toString()});
        } finally {
            System.setOut(console);
        }
        // Passing the captured text as the assertion message shows the whole output when the
        // prefix check fails.
        assertTrue(printed.toString().startsWith("PASS: guarded Domino identity"), printed.toString());
        // The demo configuration does not use the Domino provider. The same preflight must
        // therefore refuse it with an IllegalArgumentException and this exact message, rather than
        // an IOException.
        Path demo = BridgeFixture.writeDemoConfig(folder);
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
            () -> BridgeMain.main(new String[] {"--check-directory", demo.toString()}));
        assertEquals("Directory preflight requires the explicit Domino/native profile", refused.getMessage());
    }

    @Test void dominoBridgeServesPermittedRoomsFollowsEditsAndPausesOnAReplicaChange() throws Exception {
        BridgeFixture.writeDominoData(folder);
        bridge = new BridgeFixture(BridgeFixture.writeDominoConfig(folder));
        Browser alice = bridge.browser();
        // signIn returns the response whose body lists the rooms this user may see. alice's rooms
        // include Engineering and Operations but not Briefing.
        String rooms = alice.signIn("alice", "alice-pass").body;
        assertTrue(rooms.contains("\"name\":\"Engineering Room\"") && rooms.contains("\"name\":\"Operations Room\""), rooms);
        assertFalse(rooms.contains("Briefing Room"), rooms);
        Browser bob = bridge.browser();
        rooms = bob.signIn("bob", "bob-pass").body;
        assertTrue(rooms.contains("\"name\":\"Operations Room\"") && !rooms.contains("Engineering Room"), rooms);
        // Rewrites the data file by replacing the first text with the second, while the bridge
        // keeps running. Here Bob is added to the Readers that listed only Alice, which is what
        // lets him see Engineering next.
        BridgeFixture.writeDominoData(folder, "DocReaders=CN=Alice Example,O=Example",
            "DocReaders=CN=Alice Example,O=Example|CN=Bob Example,O=Example");
        // The clock is read right after the write. awaitState polls bob's state until Engineering
        // appears, and the elapsed time must stay under 7 s.
        long edited = System.currentTimeMillis();
        bob.awaitState("\"name\":\"Engineering Room\"");
        assertTrue(System.currentTimeMillis() - edited < 7_000, "The 5 s refresh missed the edit");
        // Changing the replica id in the data breaks the replica guard. Readiness must turn to
        // 503, and entering a room must then be refused with 503 as well.
        BridgeFixture.writeDominoData(folder, "replicaId=80257A6B004F1C2D", "replicaId=80257A6B004F1C2E");
        BridgeFixture.await(() -> status(alice, "/health/ready") == 503);
        assertEquals(503, alice.post("/api/v1/rooms/enter", "roomId", OPERATIONS).status);
    }

    @Test void workerPublishesTheSnapshotThatAProxiedBridgeServesUntilItGoesStale() throws Exception {
        // The worker uses all-active discovery and writes rooms-snapshot.properties into the
        // shared folder. The proxied bridge later reaches that file as
        // ../rooms-snapshot.properties from its own subfolder.
        BridgeFixture.writeDominoData(folder);
        Path workerConfig = BridgeFixture.writeDominoConfig(folder, "domino.discovery=all-active",
            "directory.snapshotFile=rooms-snapshot.properties");
        Path snapshot = folder.resolve("rooms-snapshot.properties");
        // main does not return while the worker runs, so it gets its own thread. Whatever
        // exception ends it is swallowed, so the interrupt in the finally block stops it quietly.
        Thread worker = new Thread(() -> {
            try {
                DominoDirectoryWorker.main(new String[] {workerConfig.toString()});
            } catch (Exception stopped) {
                // Interrupted: the worker closes its directory and ends.
            }
        }, "test-directory-worker");
        worker.start();
        Browser bob;
        try {
            // The proxied bridge is only built after the worker's first publication exists.
            BridgeFixture.await(() -> Files.isRegularFile(snapshot));
            // A separate folder gives the proxied bridge its own configuration file, while the
            // catalog path points back to the worker's snapshot.
            Path proxy = Files.createDirectory(folder.resolve("proxy"));
            bridge = new BridgeFixture(BridgeFixture.writeConfig(proxy, "transport.mode=sametime",
                "sametime.host=127.0.0.1", "http.proxyEnabled=true", "http.publicOrigin=https://teams.example.test",
                "directory.provider=snapshot", "rooms.catalog=../rooms-snapshot.properties",
                "domino.database=itsrooms.nsf", "domino.expectedReplicaId=80257A6B004F1C2D"));
            bob = bridge.browser();
            String rooms = bob.signIn("bob", "bob-pass").body;
            // With the proxy enabled, the session cookie name starts with the __Host- prefix and
            // includes the bridge's port.
            assertTrue(bob.cookie.startsWith("__Host-ITSBRIDGE_" + bridge.configuration.port + "="), bob.cookie);
            assertTrue(rooms.contains("\"name\":\"Operations Room\"") && !rooms.contains("Engineering Room"), rooms);
            // A new read (every 5 s) reaches the file at the worker's next publication (every 5 s).
            BridgeFixture.writeDominoData(folder, "=Operations Room", "=Operations Centre");
            long deadline = System.currentTimeMillis() + 15_000;
            while (!Files.readString(snapshot).contains("Operations Centre")) {
                assertTrue(System.currentTimeMillis() < deadline, "The worker published no new snapshot");
                Thread.sleep(100);
            }
            bob.awaitState("\"name\":\"Operations Centre\"");
        } finally {
            // The worker is interrupted and joined for up to 10 s. The isAlive check afterwards
            // proves the worker ended on the interrupt.
            worker.interrupt();
            worker.join(10_000);
        }
        assertFalse(worker.isAlive());
        // The stopped worker's last snapshot as the bridge reads it 15 s later.
        Files.writeString(snapshot, Files.readString(snapshot).replaceAll("snapshot.generatedAt=\\d+",
            "snapshot.generatedAt=" + (System.currentTimeMillis() - 15_000)));
        // A fresh browser probes readiness until it reports 503. bob's room entry must then be
        // refused with the same status.
        Browser probe = bridge.browser();
        BridgeFixture.await(() -> status(probe, "/health/ready") == 503);
        assertEquals(503, bob.post("/api/v1/rooms/enter", "roomId", OPERATIONS).status);
    }

    /**
     * Returns the status of a GET, or -1 when the request throws an IOException. This lets await
     * keep polling through a connection failure instead of aborting the test.
     */
    static int status(Browser browser, String path) {
        try {
            return browser.get(path).status;
        } catch (IOException e) {
            return -1;
        }
    }
}
