/*
 * Test harness: writes a bridge configuration on a free port, builds the room directory, transport
 * factory, registry and HTTP server the way BridgeMain joins them, and drives the running bridge
 * over HTTP with the Host, Origin, cookie and X-ITS-CSRF headers a browser sends.
 */
package com.rentavo.its.bridge;

import com.rentavo.its.bridge.config.BridgeConfiguration;
import com.rentavo.its.bridge.directory.RoomDirectory;
import com.rentavo.its.bridge.http.BridgeHttpServer;
import com.rentavo.its.bridge.service.SessionRegistry;
import com.rentavo.its.bridge.transport.DemoChatTransport;
import com.rentavo.its.bridge.transport.LoadTestChatTransport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

final class BridgeFixture implements AutoCloseable {
    final BridgeConfiguration configuration;
    final RoomDirectory directory;
    final SessionRegistry registry;
    final BridgeHttpServer server;
    private final LoadTestChatTransport.Hub loadHub;
    /** Trusts the bridge's certificate in load mode; null for plain HTTP. */
    SSLContext clientTls;

    BridgeFixture(Path configFile) throws Exception {
        configuration = new BridgeConfiguration(configFile);
        directory = BridgeMain.createRoomDirectory(configuration);
        loadHub = new LoadTestChatTransport.Hub(configuration.syntheticSeedMessages);
        registry = new SessionRegistry(configuration, directory,
            BridgeMain.createTransportFactory(configuration, new DemoChatTransport.Hub(), loadHub));
        server = new BridgeHttpServer(configuration, registry);
        server.startListening();
    }

    /** Writes bridge.properties into the folder: a free http.port, then the given lines. */
    static Path writeConfig(Path folder, String... lines) throws IOException {
        List<String> all = new ArrayList<>(List.of("http.port=" + freePort(), "monitoring.sampleSeconds=2"));
        all.addAll(List.of(lines));
        return Files.write(folder.resolve("bridge.properties"), all);
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The demo profile: demo accounts in two configured rooms, watch.officer administers. */
    static Path writeDemoConfig(Path folder, String... extra) throws IOException {
        Files.write(folder.resolve("rooms.properties"), List.of(
            "rooms=watch,engineering",
            "room.watch.id=watch-floor", "room.watch.name=Watch Floor",
            "room.watch.members=watch.officer|radio.supervisor|observer",
            "room.engineering.id=engineering-desk", "room.engineering.name=Engineering Desk",
            "room.engineering.members=duty.engineer"));
        List<String> lines = new ArrayList<>(List.of("transport.mode=demo",
            "rooms.catalog=rooms.properties", "admin.identities=watch.officer"));
        lines.addAll(List.of(extra));
        return writeConfig(folder, lines.toArray(new String[0]));
    }

    /** The Domino stand-in's rooms: guard key, UNID, place id, name, further items ('|' between them). */
    static final String[][] DOMINO_ROOMS = {
        {"operations", "6F1C2D3E4A5B69788796A5B4C3D2E1F0", "C1A2B3C4D5E6F708192A3B4C5D6E7F80", "Operations Room", ""},
        {"engineering", "7A2B3C4D5E6F708192A3B4C5D6E7F801", "D2B3C4D5E6F708192A3B4C5D6E7F8091", "Engineering Room",
            "readers=DocReaders|item.DocReaders=CN=Alice Example,O=Example"},
        {"briefing", "8B3C4D5E6F708192A3B4C5D6E7F80912", "E3C4D5E6F708192A3B4C5D6E7F809A12", "Briefing Room",
            "item.txtChatPlacePassword=brief-pass"}};

    /**
     * Writes the Domino stand-in's data file (ID CN=Bridge Reader/O=Example with password reader-secret,
     * directory user "service" with internet password reader-secret, DOMINO_ROOMS open to Alice and Bob)
     * with the text edits given as from, to pairs, replacing it atomically, and names it in
     * domino.standin.data.
     */
    static Path writeDominoData(Path folder, String... edits) throws IOException {
        List<String> lines = new ArrayList<>(List.of("id.owner=CN=Bridge Reader/O=Example",
            "id.password=reader-secret", "database.path=itsrooms.nsf", "database.replicaId=80257A6B004F1C2D",
            "config.showContentTab=1", "user.service.name=CN=Bridge Service/O=Example",
            "user.service.displayName=Bridge Service", "user.service.password=reader-secret"));
        List<String> view = new ArrayList<>();
        for (String[] room : DOMINO_ROOMS) {
            String doc = "doc." + room[1] + ".";
            view.add(room[1]);
            lines.addAll(List.of(doc + "item.Form=ChatPlace", doc + "item.UniqueChatPlaceID=" + room[2],
                doc + "item.txtChatPlaceDisplayName=" + room[3], doc + "item.placeType=10000",
                doc + "item.PlaceAccessList=CN=Alice Example,O=Example|CN=Bob Example,O=Example"));
            for (String item : room[4].split("\\|")) if (!item.isEmpty()) lines.add(doc + item);
        }
        lines.add("view.ChatPlaceID=" + String.join("|", view));
        String text = String.join("\n", lines);
        for (int i = 0; i < edits.length; i += 2) text = text.replace(edits[i], edits[i + 1]);
        Path data = folder.resolve("domino-data.properties");
        Path pending = Files.writeString(folder.resolve("domino-data.pending"), text);
        Files.move(pending, data, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        System.setProperty("domino.standin.data", data.toString());
        return data;
    }

    /** The Domino profile (sametime mode, provider domino, the DOMINO_ROOMS guards), then the given lines. */
    static Path writeDominoConfig(Path folder, String... extra) throws IOException {
        List<String> lines = new ArrayList<>(List.of("transport.mode=sametime", "sametime.host=127.0.0.1",
            "sametime.archiveSenders=CN=ITS Logger,O=Example", "directory.provider=domino",
            "domino.server=CN=Domino Example/O=Example", "domino.database=itsrooms.nsf",
            "domino.expectedReplicaId=80257A6B004F1C2D", "domino.expectedIdentity=CN=Bridge Reader/O=Example",
            "domino.pilotUsers=CN=Alice Example,O=Example|CN=Bob Example,O=Example",
            "domino.rooms=operations|engineering|briefing"));
        for (String[] room : DOMINO_ROOMS) {
            String prefix = "domino.room." + room[0] + ".";
            lines.addAll(List.of(prefix + "roomUnid=" + room[1], prefix + "expectedPlaceId=" + room[2],
                prefix + "expectedRoomName=" + room[3]));
        }
        lines.addAll(List.of(extra));
        return writeConfig(folder, lines.toArray(new String[0]));
    }

    /**
     * The Sametime profile on the toolkit stand-in's community: each given 32-hex room id is a room
     * with alice and bob (LDAP names) as members, and the ITS logger is the archive sender.
     */
    static Path writeSametimeConfig(Path folder, List<String> roomIds, String... extra) throws IOException {
        List<String> catalog = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (String id : roomIds) {
            String key = "r" + keys.size();
            keys.add(key);
            catalog.addAll(List.of("room." + key + ".id=" + id, "room." + key + ".name=Room " + key,
                "room." + key + ".members=CN=Alice Example,O=Example|CN=Bob Example,O=Example"));
        }
        catalog.add(0, "rooms=" + String.join(",", keys));
        Files.write(folder.resolve("sametime-rooms.properties"), catalog);
        List<String> lines = new ArrayList<>(List.of("transport.mode=sametime", "sametime.host=127.0.0.1",
            "sametime.archiveSenders=CN=ITS Logger,O=Example", "rooms.catalog=sametime-rooms.properties"));
        lines.addAll(List.of(extra));
        return writeConfig(folder, lines.toArray(new String[0]));
    }

    /** A fresh place id: the stand-in's places and the logger's history last as long as the JVM. */
    static String newRoomId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    Browser browser() { return new Browser(); }

    /** Polls for up to ten seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Condition not reached");
            Thread.sleep(50);
        }
    }

    @Override public void close() {
        server.close();
        registry.close();
        directory.close();
        loadHub.close();
    }

    static final class Response {
        final int status;
        final String body;
        final HttpURLConnection connection;
        Response(int status, String body, HttpURLConnection connection) {
            this.status = status; this.body = body; this.connection = connection;
        }
        /** The first JSON string value of the key, or null. */
        String text(String key) {
            Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
            return m.find() ? m.group(1) : null;
        }
    }

    /** One browser profile: keeps the bridge's session cookie and the state's CSRF token. */
    final class Browser {
        String host = configuration.getBrowserAuthority();
        String origin = configuration.getBrowserOrigin();
        String cookie;
        String csrf;
        final List<String> extraCookies = new ArrayList<>();

        HttpURLConnection open(String path) throws IOException {
            String scheme = configuration.tlsEnabled ? "https" : "http";
            HttpURLConnection c = (HttpURLConnection) new URL(scheme + "://127.0.0.1:"
                + configuration.port + path).openConnection();
            if (c instanceof HttpsURLConnection tls && clientTls != null) {
                tls.setSSLSocketFactory(clientTls.getSocketFactory());
            }
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(5_000);
            c.setReadTimeout(20_000);
            c.setRequestProperty("Host", host);
            List<String> cookies = new ArrayList<>(extraCookies);
            if (cookie != null) cookies.add(cookie);
            if (!cookies.isEmpty()) c.setRequestProperty("Cookie", String.join("; ", cookies));
            return c;
        }

        Response get(String path) throws IOException {
            return read(open(path));
        }

        /** Posts form fields given as name, value pairs. */
        Response post(String path, String... fields) throws IOException {
            HttpURLConnection c = open(path);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            if (origin != null) c.setRequestProperty("Origin", origin);
            if (csrf != null) c.setRequestProperty("X-ITS-CSRF", csrf);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return read(c);
        }

        /** Loads the state (creating the session) and keeps its cookie and CSRF token. */
        Response state() throws IOException {
            Response r = get("/api/v1/state");
            if (r.status == 200) csrf = r.text("csrf");
            return r;
        }

        /** Polls the state until its body contains the text. */
        Response awaitState(String contains) throws Exception {
            Response[] last = new Response[1];
            await(() -> {
                try {
                    last[0] = state();
                    return last[0].body.contains(contains);
                } catch (IOException e) {
                    return false;
                }
            });
            return last[0];
        }

        Response signIn(String user, String password) throws Exception {
            state();
            Response r = post("/api/v1/login", "user", user, "password", password);
            if (r.status != 202) throw new AssertionError(r.status + " " + r.body);
            return awaitState("\"busy\":false");
        }

        Response enter(String roomId) throws Exception {
            Response r = post("/api/v1/rooms/enter", "roomId", roomId);
            if (r.status != 202) throw new AssertionError(r.status + " " + r.body);
            awaitState("\"roomPhase\":\"IN_ROOM\"");
            // The join stays busy until its history request is sent; a send before that gets 409.
            return awaitState("\"busy\":false");
        }

        Response send(String roomId, String text) throws Exception {
            Response r = post("/api/v1/messages", "roomId", roomId, "text", text,
                "requestId", java.util.UUID.randomUUID().toString().replace("-", ""));
            if (r.status != 202) throw new AssertionError(r.status + " " + r.body);
            return awaitState("\"busy\":false");
        }

        Response read(HttpURLConnection c) throws IOException {
            int status = c.getResponseCode();
            String body;
            try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
                body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            c.getHeaderFields().forEach((name, values) -> {
                if (!"Set-Cookie".equalsIgnoreCase(name)) return;
                for (String header : values) {
                    String pair = header.split(";", 2)[0];
                    if (pair.startsWith("ITSBRIDGE_") || pair.startsWith("__Host-ITSBRIDGE_")) cookie = pair;
                }
            });
            return new Response(status, body, c);
        }

        /** Opens the event stream; the reader yields its lines. */
        BufferedReader events() throws IOException {
            HttpURLConnection c = open("/api/v1/events?transcript=2");
            return new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        }
    }
}
