/*
 * The service's jobs in transport.mode=sametime over the Sametime toolkit stand-in and a configured
 * catalog of 32-hex places: password sign-in with a login alias and the transport's refusal, entry
 * with presence and the ITS logger's history, text between two sessions without echo, roster and
 * preview, availability through the status listener, and leave and sign-out seen by the other member.
 */
package com.rentavo.its.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentavo.its.bridge.BridgeFixture.Browser;
import com.rentavo.its.bridge.BridgeFixture.Response;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test calls start, directly or through bothInRoom, to run its own bridge. Both browsers are
 * separate sessions on that one bridge.
 */
class SametimeModeTest {
    /**
     * This JSON fragment appears in a member's state once alice's entry presence line has reached
     * it. It is used as a wait condition.
     */
    static final String ALICE_ENTERED = "\"sender\":\"Alice Example\",\"text\":\"=== Entered Place ===\"";
    @TempDir Path folder;
    /**
     * JUnit builds a new instance for each test by default, so every test gets a fresh place id.
     * It is the only place in the catalog.
     */
    final String room = BridgeFixture.newRoomId();
    BridgeFixture bridge;
    Browser alice;
    Browser bob;

    /**
     * Extra configuration lines are passed after the room list. Because the bridge is created
     * here, tests that need special settings call start themselves.
     */
    void start(String... extra) throws Exception {
        bridge = new BridgeFixture(BridgeFixture.writeSametimeConfig(folder, List.of(room), extra));
        alice = bridge.browser();
        bob = bridge.browser();
    }

    @AfterEach void stop() {
        if (bridge != null) bridge.close();
    }

    /** Bob enters first, so Alice's entry reaches him as a presence line. */
    void bothInRoom() throws Exception {
        start();
        alice.signIn("alice", "alice-pass");
        bob.signIn("bob", "bob-pass");
        bob.enter(room);
        alice.enter(room);
        bob.awaitState(ALICE_ENTERED);
    }

    /**
     * With a limit of -1, split keeps trailing empty pieces, so n occurrences always give n+1
     * pieces, even when the body ends with a match. For example, two occurrences give 3 pieces and
     * a count of 2. Pattern.quote makes the text match literally.
     */
    static int count(String body, String text) {
        return body.split(Pattern.quote("\"text\":\"" + text + "\""), -1).length - 1;
    }

    @Test void signInResolvesTheAliasAndAWrongPasswordGetsTheTransportsMessage() throws Exception {
        // The alias line maps the login alice.example to alice. The sign-in below must therefore
        // end at alice's canonical id and display name.
        start("sametime.alias.alice.example=alice");
        Response signedIn = alice.signIn("alice.example", "alice-pass");
        assertEquals("READY", signedIn.text("phase"));
        assertEquals("CN=Alice Example,O=Example", signedIn.text("id"));
        assertTrue(signedIn.body.contains("\"name\":\"Alice Example\""), signedIn.body);
        assertTrue(signedIn.body.contains("\"id\":\"" + room + "\""), signedIn.body);
        // bob's login with alice's password must end in phase ERROR and carry the transport's
        // refusal text as the detail.
        Response refused = bob.signIn("bob", "alice-pass");
        assertEquals("ERROR", refused.text("phase"));
        assertEquals("Sametime sign-in was not accepted. Check your login and password.", refused.text("detail"));
    }

    @Test void enteringShowsTheNewcomerAndMergesTheLoggersHistory() throws Exception {
        start();
        alice.signIn("alice", "alice-pass");
        alice.enter(room);
        // This line is sent before bob enters, so bob can only see it through the logger's
        // history. That is why it appears with mine:false and archived:true.
        alice.send(room, "Shift log opened " + room);
        bob.signIn("bob", "bob-pass");
        bob.enter(room);
        alice.awaitState("\"sender\":\"Bob Example\",\"text\":\"=== Entered Place ===\"");
        // The test waits for the archive status LOADED before checking the merged history and its
        // source.
        Response late = bob.awaitState("\"status\":\"LOADED\"");
        assertTrue(late.body.contains("\"sender\":\"Alice Example\",\"text\":\"Shift log opened " + room
            + "\",\"mine\":false"), late.body);
        assertTrue(late.body.contains("\"archived\":true"), late.body);
        assertEquals("ITS Logger", late.text("source"));
    }

    @Test void membersReceiveEachOthersTextOnceAndSeeRosterAndPreview() throws Exception {
        bothInRoom();
        // Each send is followed by the other session waiting for that text. This alternates the
        // turns, so both sessions have seen both senders before the counts below.
        alice.send(room, "Alice asks for status");
        bob.awaitState("Alice asks for status");
        bob.send(room, "Bob reports green");
        Response atAlice = alice.awaitState("Bob reports green");
        alice.send(room, "Alice acknowledges");
        Response atBob = bob.awaitState("Alice acknowledges");
        // Each session's own line comes after the other's, so an echo would already be here.
        assertEquals(1, count(atAlice.body, "Alice asks for status"), atAlice.body);
        assertEquals(1, count(atBob.body, "Bob reports green"), atBob.body);
        assertTrue(atBob.body.contains("\"sender\":\"Alice Example\",\"text\":\"Alice asks for status\""));
        // The roster must match this exact list in this order. The logger counts as a member
        // beside the two sessions.
        Response roster = bob.get("/api/v1/rooms/participants?roomId=" + room);
        assertEquals(200, roster.status);
        assertTrue(roster.body.contains("\"participants\":[\"Alice Example\",\"Bob Example\",\"ITS Logger\"]"),
            roster.body);
        Response preview = alice.get("/api/v1/rooms/preview?roomId=" + room + "&limit=5");
        assertEquals(200, preview.status);
        assertTrue(preview.body.contains("\"text\":\"Bob reports green\""), preview.body);
    }

    @Test void availabilityComesBackThroughTheStatusListener() throws Exception {
        start();
        alice.signIn("alice", "alice-pass");
        // Each change is accepted with 202 and only shows up in the state after the transport
        // reports it back. Going through busy, meeting and online means every value is seen to
        // change.
        for (String availability : new String[] {"busy", "meeting", "online"}) {
            assertEquals(202, alice.post("/api/v1/availability", "availability", availability).status);
            alice.awaitState("\"availability\":\"" + availability + "\"");
        }
    }

    @Test void leavingTellsTheOtherMember() throws Exception {
        bothInRoom();
        // Leave is posted without a roomId. Afterwards the session must be back to READY with no
        // joined rooms.
        assertEquals(202, alice.post("/api/v1/rooms/leave").status);
        Response left = alice.awaitState("\"phase\":\"READY\"");
        assertTrue(left.body.contains("\"joinedRooms\":[]"), left.body);
        Response seen = bob.awaitState("\"sender\":\"Alice Example\",\"text\":\"=== Left Place ===\"");
        assertTrue(seen.body.contains("\"participants\":[\"Bob Example\",\"ITS Logger\"]"), seen.body);
    }

    @Test void signingOutTellsTheOtherMember() throws Exception {
        bothInRoom();
        // Logout answers 200 and clears the cookie with Max-Age=0. The other member then sees the
        // same left line and roster as after an explicit leave.
        Response out = alice.post("/api/v1/logout");
        assertEquals(200, out.status);
        assertTrue(out.connection.getHeaderField("Set-Cookie").endsWith("Max-Age=0"));
        Response seen = bob.awaitState("\"sender\":\"Alice Example\",\"text\":\"=== Left Place ===\"");
        assertTrue(seen.body.contains("\"participants\":[\"Bob Example\",\"ITS Logger\"]"), seen.body);
    }
}
