/*
 * The bridge service's jobs in the demo profile, each driven over HTTP against a freshly started
 * bridge: health and metrics, state and its event stream, sign-in, rooms, messages, roster and
 * preview, availability, leave, sign-out and the administration overview.
 */
package com.rentavo.its.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentavo.its.bridge.BridgeFixture.Browser;
import com.rentavo.its.bridge.BridgeFixture.Response;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BridgeServiceTest {
    @TempDir Path folder;
    BridgeFixture bridge;

    void start(String... extra) throws Exception {
        bridge = new BridgeFixture(BridgeFixture.writeDemoConfig(folder, extra));
    }

    @AfterEach void stop() {
        if (bridge != null) bridge.close();
    }

    /** Starts the bridge with watch.officer and the other account signed in and in the Watch Floor. */
    Browser[] startWithTwoMembers(String other) throws Exception {
        start();
        Browser[] members = {bridge.browser(), bridge.browser()};
        members[0].signIn("watch.officer", "preview");
        members[1].signIn(other, "preview");
        members[0].enter("watch-floor");
        members[1].enter("watch-floor");
        return members;
    }

    @Test void healthReadinessAndMetricsAnswer() throws Exception {
        start();
        Browser probe = bridge.browser();
        Response live = probe.get("/health/live");
        assertEquals(200, live.status);
        assertEquals("UP", live.text("status"));
        Response ready = probe.get("/health/ready");
        assertEquals(200, ready.status);
        assertEquals("configured-catalog", ready.text("directory"));
        Response metrics = probe.get("/metrics");
        assertEquals(200, metrics.status);
        assertTrue(metrics.body.contains("\"networkTransport\":\"netty-nio\""), metrics.body);
    }

    @Test void stateCreatesTheSessionAndEventsPushStateThenDelta() throws Exception {
        start();
        Browser browser = bridge.browser();
        Response state = browser.state();
        assertEquals(200, state.status);
        assertTrue(browser.cookie.startsWith("ITSBRIDGE_" + bridge.configuration.port + "="));
        assertEquals("SIGNED_OUT", state.text("phase"));
        try (BufferedReader events = browser.events()) {
            assertTrue(readUntil(events, "event: ").equals("event: state"));
            browser.post("/api/v1/login", "user", "observer", "password", "preview");
            assertTrue(readUntil(events, "event: delta").startsWith("event: delta"));
            assertTrue(readUntil(events, "data: ").contains("\"messageUpdate\""));
        }
    }

    @Test void demoSignInSucceedsAndAWrongPasswordEndsInError() throws Exception {
        start();
        Response signedIn = bridge.browser().signIn("Watch.Officer", "preview");
        assertEquals("READY", signedIn.text("phase"));
        assertEquals("watch.officer", signedIn.text("id"));
        assertTrue(signedIn.body.contains("\"name\":\"Watch Floor\""), signedIn.body);
        Response refused = bridge.browser().signIn("observer", "wrong");
        assertEquals("ERROR", refused.text("phase"));
        assertEquals("Choose a demo account and use the preview password.", refused.text("detail"));
    }

    @Test void enteringARoomMergesItsEarlierHistory() throws Exception {
        start();
        Browser first = bridge.browser();
        first.signIn("watch.officer", "preview");
        first.enter("watch-floor");
        first.send("watch-floor", "Handover notes are on the board");
        Browser late = bridge.browser();
        late.signIn("observer", "preview");
        Response entered = late.enter("watch-floor");
        entered = late.awaitState("\"status\":\"LOADED\"");
        assertTrue(entered.body.contains("\"text\":\"Handover notes are on the board\""), entered.body);
        assertTrue(entered.body.contains("\"archived\":true"), entered.body);
    }

    @Test void twoSessionsInOneRoomReceiveEachOthersMessages() throws Exception {
        Browser[] members = startWithTwoMembers("radio.supervisor");
        Browser alice = members[0];
        Browser bob = members[1];
        alice.send("watch-floor", "Radio check");
        Response received = bob.awaitState("Radio check");
        assertTrue(received.body.contains("\"sender\":\"Communications Watch Officer\""), received.body);
        Response sent = alice.state();
        assertTrue(sent.body.contains("\"mine\":true"), sent.body);
    }

    @Test void rosterAndPreviewListTheJoinedRoom() throws Exception {
        Browser[] members = startWithTwoMembers("observer");
        Browser alice = members[0];
        Browser bob = members[1];
        alice.send("watch-floor", "Status nominal");
        bob.awaitState("Status nominal");
        Response roster = bob.get("/api/v1/rooms/participants?roomId=watch-floor");
        assertEquals(200, roster.status);
        assertTrue(roster.body.contains("\"participants\":[\"Communications Watch Officer\",\"Guest Observer\"]"),
            roster.body);
        Response preview = bob.get("/api/v1/rooms/preview?roomId=watch-floor&limit=10");
        assertEquals(200, preview.status);
        assertTrue(preview.body.contains("\"text\":\"Status nominal\""), preview.body);
        assertEquals(400, bob.get("/api/v1/rooms/preview?roomId=watch-floor&limit=15").status);
    }

    @Test void availabilityChangesComeBackFromTheTransport() throws Exception {
        start();
        Browser browser = bridge.browser();
        browser.signIn("observer", "preview");
        assertEquals(202, browser.post("/api/v1/availability", "availability", "meeting").status);
        assertEquals("meeting", browser.awaitState("\"availability\":\"meeting\"").text("availability"));
        assertEquals(400, browser.post("/api/v1/availability", "availability", "away").status);
    }

    @Test void leavingTheRoomTellsTheOtherMember() throws Exception {
        Browser[] members = startWithTwoMembers("observer");
        Browser alice = members[0];
        Browser bob = members[1];
        assertEquals(202, bob.post("/api/v1/rooms/leave").status);
        Response left = bob.awaitState("\"phase\":\"READY\"");
        assertTrue(left.body.contains("\"joinedRooms\":[]"), left.body);
        alice.awaitState("\"participants\":[\"Communications Watch Officer\"]");
    }

    @Test void signingOutEndsTheSession() throws Exception {
        start();
        Browser browser = bridge.browser();
        browser.signIn("observer", "preview");
        Response out = browser.post("/api/v1/logout");
        assertEquals(200, out.status);
        assertTrue(out.connection.getHeaderField("Set-Cookie").endsWith("Max-Age=0"));
        assertEquals(401, browser.post("/api/v1/rooms/enter", "roomId", "watch-floor").status);
    }

    @Test void administrationOverviewShowsLoadTestsAndRoomSettings() throws Exception {
        Files.write(folder.resolve("tests.properties"), List.of("tests=soak-1",
            "test.soak-1.label=Soak", "test.soak-1.mode=synthetic", "test.soak-1.result=PASS",
            "test.soak-1.completedAt=2026-12-01T10:00:00Z", "test.soak-1.evidenceSHA256=" + "ab".repeat(32),
            "test.soak-1.latencyKind=live-receipt", "test.soak-1.build=1.0.0", "test.soak-1.environment=ci",
            "test.soak-1.users=50", "test.soak-1.rooms=10", "test.soak-1.messages=500",
            "test.soak-1.durationSeconds=60", "test.soak-1.p95Millis=12.5"));
        Files.write(folder.resolve("active.properties"), List.of("status=RUNNING", "stage=ramp up",
            "updatedAt=" + Instant.now(), "users=5", "targetUsers=50", "rooms=2", "memberships=5",
            "messages=10", "peerReceipts=9", "errors=0", "p95Millis=3"));
        start("monitoring.testResultsFile=tests.properties", "monitoring.activeTestFile=active.properties");
        Browser visitor = bridge.browser();
        Response redirected = visitor.get("/admin");
        assertEquals(302, redirected.status);
        Browser admin = bridge.browser();
        admin.signIn("watch.officer", "preview");
        assertEquals(200, admin.get("/admin").status);
        Response overview = admin.get("/api/v1/admin/overview");
        assertEquals(200, overview.status);
        assertTrue(overview.body.contains("\"status\":\"AVAILABLE\",\"records\":[{\"id\":\"soak-1\"")
            || overview.body.contains("\"records\":[{\"id\":\"soak-1\""), overview.body);
        assertTrue(overview.body.contains("\"activeTest\":{\"status\":\"RUNNING\""), overview.body);
        assertTrue(overview.body.contains("\"managedIn\":\"ITS Admin: Display, Show content tab\""), overview.body);
        assertEquals(409, admin.post("/api/v1/admin/settings").status);
        try (var files = Files.list(folder.resolve("logs/performance"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("performance-")));
        }
        Browser other = bridge.browser();
        other.signIn("observer", "preview");
        assertEquals(403, other.get("/api/v1/admin/overview").status);
    }

    /** Reads lines until one starts with the prefix and returns it. */
    static String readUntil(BufferedReader events, String prefix) throws Exception {
        for (String line; (line = events.readLine()) != null;) {
            if (line.startsWith(prefix)) return line;
        }
        throw new AssertionError("Stream ended before " + prefix);
    }
}
