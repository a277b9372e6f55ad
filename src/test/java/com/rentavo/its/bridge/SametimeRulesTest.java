/*
 * The rules sametime mode rests on, driving SametimeChatTransport over the toolkit stand-in: an
 * archive is taken only from a sender listed in sametime.archiveSenders, a token sign-in must be for
 * the requested identity, and sessions.maximumJoinedRooms caps joined rooms in the session and the
 * transport.
 */
package com.rentavo.its.bridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.sametime.proxy.STConfiguration;
import com.hcl.sametime.proxy.jwt.JwtService;
import com.rentavo.its.bridge.BridgeFixture.Browser;
import com.rentavo.its.bridge.config.BridgeConfiguration;
import com.rentavo.its.bridge.directory.RoomDefinition;
import com.rentavo.its.bridge.http.BridgeException;
import com.rentavo.its.bridge.transport.ArchiveMessage;
import com.rentavo.its.bridge.transport.ChatTransport;
import com.rentavo.its.bridge.transport.SametimeChatTransport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Some tests build SametimeChatTransport directly with recorder as its listener; the last test
 * also runs a full bridge. stop closes whichever of the two was created.
 */
class SametimeRulesTest {
    static final String ALICE = "CN=Alice Example,O=Example";
    @TempDir Path folder;
    BridgeFixture bridge;
    SametimeChatTransport transport;
    /**
     * Callbacks arrive on the toolkit's thread while the test thread reads the list, so a
     * copy-on-write list is used.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    /** Records the transport's callbacks as short lines. */
    final ChatTransport.Listener recorder = new ChatTransport.Listener() {
        // Message and participant callbacks are ignored. Only connection loss, availability and
        // archive events become lines the tests look for.
        public void roomMessageReceived(String roomId, String userId, String display, String text) { }
        public void roomParticipantsChanged(String roomId, List<String> participants) { }
        public void connectionLost(String reason) { events.add("lost " + reason); }
        public void availabilityChanged(String availability) { events.add("availability " + availability); }
        public void roomArchiveReceived(String roomId, List<ArchiveMessage> messages, String source) {
            events.add("archive from " + source);
        }
        public void roomArchiveFailed(String roomId, String reason) { events.add("archive failed"); }
    };

    /** A transport on the Sametime profile; the extra lines come last, so they override its settings. */
    SametimeChatTransport transport(String... extra) throws Exception {
        Path own = Files.createDirectories(folder.resolve("transport"));
        transport = new SametimeChatTransport(new BridgeConfiguration(
            BridgeFixture.writeSametimeConfig(own, List.of(), extra)), recorder);
        return transport;
    }

    /**
     * Each call returns a new place id whose member list holds only ALICE, the identity the
     * transport signs in as.
     */
    static RoomDefinition room() {
        return new RoomDefinition(BridgeFixture.newRoomId(), "Rules Room", "", "", 10000, List.of(ALICE));
    }

    @AfterEach void stop() {
        if (transport != null) transport.close();
        if (bridge != null) bridge.close();
    }

    /**
     * The cases cover an exact sender, the same name in lower case (matching ignores case), a '|'
     * list with the logger second, and a list without the logger, where the archive must not be
     * taken. In no case may a refused archive be reported as archive failed.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "CN=ITS Logger,O=Example; true",
        "cn=its logger,o=example; true",
        "CN=Other Logger,O=Example|CN=ITS Logger,O=Example; true",
        "CN=Other Logger,O=Example; false"})
    void archiveIsTakenOnlyFromAConfiguredSender(String senders, boolean taken) throws Exception {
        SametimeChatTransport alice = transport("sametime.archiveSenders=" + senders);
        alice.authenticateUser("alice", "alice-pass".toCharArray());
        RoomDefinition room = room();
        alice.joinExistingRoom(room);
        alice.requestRoomArchive(room.id);
        // The status change is delivered after the logger's answer, on the same toolkit thread.
        alice.changeAvailability("busy");
        BridgeFixture.await(() -> events.contains("availability busy"));
        assertEquals(taken, events.contains("archive from ITS Logger"), events.toString());
        assertFalse(events.contains("archive failed"), events.toString());
    }

    /**
     * An empty second column reaches the method as null, so the first case expects success. The
     * second case expects the refusal text.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "CN=Alice Example,O=Example; ",
        "CN=Bob Example,O=Example; Sametime sign-in was not accepted. Check your login and password."})
    void tokenSignInIsRefusedForAnotherIdentity(String tokenSubject, String refusal) throws Exception {
        char[] token = issueToken(tokenSubject).toCharArray();
        SametimeChatTransport alice = transport();
        if (refusal == null) {
            assertEquals("Alice Example", alice.authenticateWithSametimeToken(ALICE, token).displayName);
        } else {
            // The refusal comes wrapped in an ExecutionException. Its cause is a BridgeException
            // carrying status 401 and the transport's sign-in message.
            ExecutionException refused = assertThrows(ExecutionException.class,
                () -> alice.authenticateWithSametimeToken(ALICE, token));
            assertEquals(401, ((BridgeException) refused.getCause()).status);
            assertEquals(refusal, refused.getCause().getMessage());
        }
        // In both outcomes the transport must have zeroed the caller's token characters after use.
        assertArrayEquals(new char[token.length], token);
    }

    /** A token from the proxy's JWT service with the JWT_SECRET of the community's sametime.ini. */
    static String issueToken(String userId) throws Exception {
        // The JWT_SECRET line is read from the sametime.ini next to the file named by the
        // sametime.standin.community property. Its value is Base64-decoded as UTF-8 into the
        // signing secret, and the access token lasts one minute.
        Path ini = Path.of(System.getProperty("sametime.standin.community")).resolveSibling("sametime.ini");
        String encoded = Files.readAllLines(ini).stream().filter(l -> l.startsWith("JWT_SECRET="))
            .findFirst().orElseThrow().substring("JWT_SECRET=".length());
        STConfiguration configuration = new STConfiguration();
        configuration.jwtSecret = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        configuration.jwtAccessDurationMinutes = 1;
        // Only the user id is set; the other claim arguments are empty or false. JWT_TOKEN_IDX
        // picks the access token from the array the service returns.
        return new JwtService(configuration)
            .generateJwtTokens(userId, "", "", "", "", "", false)[JwtService.JWT_TOKEN_IDX];
    }

    /**
     * The cap is checked twice. Over HTTP, a second enter gets 409 until the first room is left.
     * On a transport built directly with the same setting, a second join throws a 409
     * BridgeException.
     */
    @Test void joinedRoomsAreCappedBySessionsMaximumJoinedRooms() throws Exception {
        String first = BridgeFixture.newRoomId();
        String second = BridgeFixture.newRoomId();
        bridge = new BridgeFixture(BridgeFixture.writeSametimeConfig(folder, List.of(first, second),
            "sessions.maximumJoinedRooms=1"));
        Browser browser = bridge.browser();
        browser.signIn("alice", "alice-pass");
        browser.enter(first);
        BridgeFixture.Response refused = browser.post("/api/v1/rooms/enter", "roomId", second);
        assertEquals(409, refused.status);
        assertEquals("Leave a room before joining another.", refused.text("error"));
        assertEquals(202, browser.post("/api/v1/rooms/leave").status);
        // The leave runs in the background, so the test waits for busy:false before entering the
        // second room.
        browser.awaitState("\"busy\":false");
        browser.enter(second);
        SametimeChatTransport direct = transport("sessions.maximumJoinedRooms=1");
        direct.authenticateUser("alice", "alice-pass".toCharArray());
        direct.joinExistingRoom(room());
        assertEquals(409, assertThrows(BridgeException.class, () -> direct.joinExistingRoom(room())).status);
    }
}
