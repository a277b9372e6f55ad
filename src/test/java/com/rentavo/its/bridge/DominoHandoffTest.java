/*
 * The Domino jobs in the proxy profile against the Domino HTTP stand-in on 127.0.0.1:80: the native
 * sign-in gateway (J18), the session handoff through the token helper JVM (J5) to a Sametime token
 * sign-in with the snapshot directory (J19), the per-user HTTP room directory with its password
 * room, content option and unreachable agent (J20), then the stages at which the helper refuses.
 */
package com.rentavo.its.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentavo.its.bridge.BridgeFixture.Browser;
import com.rentavo.its.bridge.BridgeFixture.Response;
import com.rentavo.its.bridge.security.DominoSessionTokenExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.domino.DominoHttpStandIn;

class DominoHandoffTest {
    /**
     * The place ids of the three rooms, keyed the same way in the Domino data and in the snapshot.
     * Each is a 32-character uppercase hex string.
     */
    static final String OPS = "C1A2B3C4D5E6F708192A3B4C5D6E7F80", ENG = "D2B3C4D5E6F708192A3B4C5D6E7F8091",
        BRIEF = "E3C4D5E6F708192A3B4C5D6E7F809A12";
    /**
     * The java launcher of the JVM running the tests. It starts the helper process and is handed
     * to the bridge as domino.handoff.java.
     */
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    @TempDir Path folder;
    HttpServer domino;
    BridgeFixture bridge;

    @BeforeEach void startDomino() throws Exception {
        writeDomino(1);
        domino = DominoHttpStandIn.start(folder.resolve("domino.properties"));
    }

    /**
     * The bridge is stopped first, then Domino with no delay. domino is null when a test has
     * already stopped it.
     */
    @AfterEach void stop() {
        if (bridge != null) bridge.close();
        if (domino != null) domino.stop(0);
    }

    @Test void gatewaySignsInAtDominoWithASecuredCookie() throws Exception {
        bridge = new BridgeFixture(writeBridgeConfig("snapshot"));
        Browser browser = bridge.browser();
        // The bridge's gateway accepts the Domino login form. On success it answers 303 with
        // Location set to the RedirectTo path.
        Response signedIn = browser.post("/names.nsf?Login", "Username", "alice", "Password", "alice-pass",
            "RedirectTo", "/itsrooms.nsf/xpLandingMain.xsp");
        assertEquals(303, signedIn.status);
        assertEquals("/itsrooms.nsf/xpLandingMain.xsp", signedIn.connection.getHeaderField("Location"));
        String cookie = signedIn.connection.getHeaderField("Set-Cookie");
        // The cookie value must be at least 20 word or dash characters and carry Path=/, Secure,
        // HttpOnly and SameSite=Lax, in that order.
        assertTrue(cookie.matches("DomAuthSessId=[\\w-]{20,}; Path=/; Secure; HttpOnly; SameSite=Lax"), cookie);
        // A wrong password redirects to the bridge's login page with failed=1 and sets no cookie.
        Response wrong = browser.post("/names.nsf?Login", "Username", "alice", "Password", "wrong", "RedirectTo", "/");
        assertEquals("/domino-login?failed=1", wrong.connection.getHeaderField("Location"));
        assertNull(wrong.connection.getHeaderField("Set-Cookie"));
        // A GET of the login URL is not forwarded to Domino. It redirects to /domino-login, which
        // answers 200.
        Response page = browser.get("/names.nsf?Login");
        assertEquals(303, page.status);
        assertEquals("/domino-login", page.connection.getHeaderField("Location"));
        assertEquals(200, browser.get("/domino-login").status);
    }

    @Test void handoffSignsInToSametimeWithTheHelpersToken() throws Exception {
        bridge = new BridgeFixture(writeBridgeConfig("snapshot"));
        // alice may enter Operations, so the handoff ends in READY with her canonical name as the
        // id.
        Response ready = handoff("alice", "alice-pass", OPS).awaitState("\"busy\":false");
        assertEquals("READY", ready.text("phase"));
        assertEquals("CN=Alice Example,O=Example", ready.text("id"));
        // bob asks for Engineering, which only alice's access list holds. The handoff ends in
        // ERROR with a session message. helperRefusesAtTheFailingStage shows that the same pair
        // fails at the helper's domino-session stage.
        Response refused = handoff("bob", "bob-pass", ENG).awaitState("\"busy\":false");
        assertEquals("ERROR", refused.text("phase"));
        assertEquals("Your Domino session could not be verified. Sign in to Team Sessions again.",
            refused.text("detail"));
    }

    @Test void httpDirectoryListsTheUsersRoomsAndGuardsPasswordRooms() throws Exception {
        // The same proxy profile, but rooms come per user from Domino's HTTP room list instead of
        // the snapshot.
        bridge = new BridgeFixture(writeBridgeConfig("http"));
        Browser alice = handoff("alice", "alice-pass", OPS);
        assertEquals("READY", alice.awaitState("\"busy\":false").text("phase"));
        Response rooms = alice.get("/api/v1/rooms");
        assertEquals(200, rooms.status);
        // alice's list includes Engineering, which the snapshot (Operations only) lacks, and marks
        // a room as requiring a password.
        assertTrue(rooms.body.contains(ENG) && rooms.body.contains("\"requiresPassword\":true"), rooms.body);
        // Entering Briefing with no password or a wrong one gives 409. Only brief-pass is accepted
        // with 202, and the room phase then reaches IN_ROOM.
        assertEquals(409, alice.post("/api/v1/rooms/enter", "roomId", BRIEF).status);
        assertEquals(409, alice.post("/api/v1/rooms/enter", "roomId", BRIEF, "roomPassword", "wrong").status);
        assertEquals(202, alice.post("/api/v1/rooms/enter", "roomId", BRIEF, "roomPassword", "brief-pass").status);
        alice.awaitState("\"roomPhase\":\"IN_ROOM\"");
        alice.send(BRIEF, "Briefing over the HTTP directory");
        Response inRoom = alice.awaitState("Briefing over the HTTP directory");
        // Once alice's message appears in her state, the room content URL points at the content
        // page for Briefing.
        assertEquals("/itsrooms.nsf/xpRoomContent.xsp?room=" + BRIEF, inRoom.text("roomContentUrl"));
        // The data is rewritten with the content tab off. bob's later entry into Operations
        // reports content disabled but available, with an empty content URL.
        writeDomino(0);
        Browser bob = handoff("bob", "bob-pass", OPS);
        bob.awaitState("\"busy\":false");
        assertFalse(bob.get("/api/v1/rooms").body.contains(ENG));
        Response noContent = bob.enter(OPS);
        assertTrue(noContent.body.contains("\"roomContentEnabled\":false,\"roomContentAvailable\":true"), noContent.body);
        assertEquals("", noContent.text("roomContentUrl"));
        // Stopping Domino makes the HTTP directory unreachable. alice's room list then gets 503,
        // and its error ends with a reference in the 36-character UUID form.
        domino.stop(0);
        domino = null;
        Response down = alice.get("/api/v1/rooms");
        assertEquals(503, down.status);
        assertTrue(down.text("error").matches(".* Reference: [0-9a-f-]{36}\\."), down.body);
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "domino.handoff.enabled=false; alice; " + OPS + "; configuration",
        "; short; " + OPS + "; request",
        "; alice; c1a2b3c4d5e6f708192a3b4c5d6e7f80; request",
        "; UnknownSession0001; " + OPS + "; domino-session",
        "; bob; " + ENG + "; domino-session",
        "; alice; " + BRIEF + "; room-policy",
        "domino.handoff.sametimeIni=missing.ini; alice; " + OPS + "; token-provider",
    })
    void helperRefusesAtTheFailingStage(String setting, String user, String room, String stage) throws Exception {
        // An empty setting cell arrives as null and becomes an empty extra line, which leaves the
        // base configuration as it is.
        Path config = writeBridgeConfig("snapshot", setting == null ? "" : setting);
        // alice and bob get a real DomAuthSessId from Domino. Any other value in the user column
        // is sent as the cookie itself, such as "short" or an unknown session id.
        String cookie = List.of("alice", "bob").contains(user) ? dominoCookie(user) : user;
        // The helper runs in its own JVM on the test's class path, with --private-helper and the
        // bridge configuration.
        Process helper = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"),
            DominoSessionTokenExchange.class.getName(), "--private-helper", config.toString()).start();
        // The request is two writeUTF strings, cookie then room id. Closing the output ends the
        // helper's input before the reply is read.
        try (DataOutputStream out = new DataOutputStream(helper.getOutputStream());
                DataInputStream in = new DataInputStream(helper.getInputStream())) {
            out.writeUTF(cookie);
            out.writeUTF(room);
            out.close();
            // The reply is a protocol tag, a false success flag and the name of the refusing
            // stage. For example, a lowercase room id fails at request and Briefing fails at
            // room-policy.
            assertEquals("ITS-DOMINO-TOKEN-2", in.readUTF());
            assertFalse(in.readBoolean());
            assertEquals(stage, in.readUTF());
        } finally {
            // destroyForcibly leaves no helper JVM running, even after a failed assertion.
            helper.destroyForcibly();
        }
    }

    /** Signs in at Domino through the bridge's gateway, then posts the handoff for the room. */
    Browser handoff(String user, String password, String roomId) throws Exception {
        Browser browser = bridge.browser();
        Response domino = browser.post("/names.nsf?Login", "Username", user, "Password", password, "RedirectTo", "/");
        // Only the name=value part before the first ';' of Set-Cookie is kept. It is sent as an
        // extra cookie, so the handoff post carries the Domino session.
        browser.extraCookies.add(domino.connection.getHeaderField("Set-Cookie").split(";", 2)[0]);
        // The state request comes before the post, the order every test in these files keeps
        // before posting.
        browser.state();
        Response accepted = browser.post("/api/v1/login/domino", "roomId", roomId);
        // 202 only means the handoff was accepted. Callers read its outcome from the state with
        // awaitState.
        assertEquals(202, accepted.status, accepted.body);
        return browser;
    }

    /** A DomAuthSessId straight from the stand-in's login form; the password is user + "-pass". */
    static String dominoCookie(String user) throws IOException {
        // Talks to Domino directly rather than through the bridge. Redirects are off so the 302
        // and its cookie stay readable.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/names.nsf?Login").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("Username=" + user + "&Password=" + user + "-pass&RedirectTo=/").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        // Splitting "DomAuthSessId=value; ..." on '=' and ';' leaves the session value at index 1.
        return c.getHeaderField("Set-Cookie").split("[=;]")[1];
    }

    /** alice and bob; Operations for both, Engineering for alice only, Briefing with a password. */
    void writeDomino(int contentTab) throws IOException {
        // The reader ID owner and password, the database and replica the bridge guards, and the
        // content tab flag from the argument.
        List<String> lines = new ArrayList<>(List.of("id.owner=CN=Bridge Reader/O=Example",
            "id.password=reader-secret", "database.path=itsrooms.nsf", "database.replicaId=80257A6B004F1C2D",
            "config.showContentTab=" + contentTab));
        // Each user gets keys under "user.alice." or "user.bob.": a canonical name with '/', a
        // display name, and the password "alice-pass" or "bob-pass".
        for (String user : new String[] {"Alice", "Bob"}) {
            String key = "user." + user.toLowerCase() + ".";
            lines.addAll(List.of(key + "name=CN=" + user + " Example/O=Example", key + "displayName=" + user
                + " Example", key + "password=" + user.toLowerCase() + "-pass"));
        }
        String both = "CN=Alice Example,O=Example|CN=Bob Example,O=Example";
        // Each room row holds the id, the name stem, the access list and the password. An empty
        // password is written as an empty item.
        String[][] rooms = {{OPS, "Operations", both, ""}, {ENG, "Engineering", "CN=Alice Example,O=Example", ""},
            {BRIEF, "Briefing", both, "brief-pass"}};
        for (String[] room : rooms) {
            // Items are keyed "doc.<id>.item.", so each room is one ChatPlace document with
            // placeType 10000 and its own access list.
            String doc = "doc." + room[0] + ".item.";
            lines.addAll(List.of(doc + "Form=ChatPlace", doc + "UniqueChatPlaceID=" + room[0], doc
                + "txtChatPlaceDisplayName=" + room[1] + " Room", doc + "placeType=10000", doc + "Categories="
                + room[1], doc + "PlaceAccessList=" + room[2], doc + "txtChatPlacePassword=" + room[3]));
        }
        Files.write(folder.resolve("domino.properties"), lines);
    }

    /** The proxy profile with the handoff on; a fresh worker snapshot lists only Operations. */
    Path writeBridgeConfig(String provider, String... extra) throws IOException {
        // A fresh snapshot is written on every call, with generatedAt set to now and the guarded
        // database and replica. It lists only Operations, with both users as lowercase members.
        Files.write(folder.resolve("snapshot.properties"), List.of(
            "snapshot.generatedAt=" + System.currentTimeMillis(), "snapshot.database=itsrooms.nsf",
            "snapshot.replicaId=80257A6B004F1C2D", "rooms=0", "room.0.id=" + OPS, "room.0.name=Operations Room",
            "room.0.placeType=10000", "room.0.members=cn=alice example,o=example|cn=bob example,o=example"));
        // The ini path is the sametime.ini beside the file named by the sametime.standin.community
        // system property.
        Path ini = Path.of(System.getProperty("sametime.standin.community")).resolveSibling("sametime.ini");
        // Both providers are configured: rooms.catalog feeds the snapshot provider and
        // directory.http.url the http provider. The argument picks which one runs.
        List<String> lines = new ArrayList<>(List.of("transport.mode=sametime", "http.proxyEnabled=true",
            "http.publicOrigin=https://teams.example.test", "sametime.host=127.0.0.1",
            "sametime.archiveSenders=CN=ITS Logger,O=Example", "directory.provider=" + provider,
            "rooms.catalog=snapshot.properties", "directory.http.url=http://127.0.0.1/itsrooms.nsf/ITS2026Rooms",
            "domino.database=itsrooms.nsf", "domino.expectedReplicaId=80257A6B004F1C2D",
            "domino.handoff.enabled=true",
            "domino.handoff.identityUrl=http://127.0.0.1/itsrooms.nsf/ITS2026BrowserRoomAccess",
            "domino.handoff.loginPath=/itsrooms.nsf/xpLandingMain.xsp", "domino.handoff.java=" + JAVA,
            "domino.handoff.classPath=" + System.getProperty("java.class.path"),
            "domino.handoff.sametimeIni=" + ini));
        // The extra settings follow the base lines. The helper rows depend on them taking effect;
        // for example, handoff disabled must fail at the configuration stage.
        lines.addAll(List.of(extra));
        return BridgeFixture.writeConfig(folder, lines.toArray(new String[0]));
    }
}
