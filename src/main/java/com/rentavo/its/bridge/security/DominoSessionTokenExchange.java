/*
 * Turns a browser's Domino session cookie into a short-lived Sametime token for one room. The
 * bridge validates the cookie header with readDominoSessionCookie, then
 * exchangeAuthenticatedSession starts this same class as a helper JVM and feeds it the cookie and
 * room id on stdin. The helper's main rebuilds the configuration, confirms the session through a
 * nonce-bound loopback identity agent, checks room access, issues the token by reflection and
 * writes one framed reply to stdout. Both sides share only the configuration file and a UTF-string
 * protocol that starts with a fixed marker and a success flag.
 */
package com.rentavo.its.bridge.security;

import com.rentavo.its.bridge.config.BridgeConfiguration;
import com.rentavo.its.bridge.config.BridgeLogging;
import com.rentavo.its.bridge.directory.SnapshotRoomDirectory;
import com.rentavo.its.bridge.http.BridgeException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.naming.ldap.Rdn;

public final class DominoSessionTokenExchange {
    private static final String COOKIE_NAME = "DomAuthSessId";
    /**
     * One daemon thread runs every exchange's kill deadline, so pending deadlines never keep the
     * JVM alive.
     */
    private static final ScheduledExecutorService DEADLINES =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "its-domino-handoff-deadline");
            t.setDaemon(true); return t;
        });
    private final BridgeConfiguration config;

    /**
     * All settings are checked here so a misconfiguration fails at startup; the helper repeats the
     * same checks when main rebuilds this object from the configuration file.
     */
    public DominoSessionTokenExchange(BridgeConfiguration config) throws IOException {
        this.config = config;
        String enabled = config.values.getProperty("domino.handoff.enabled", "false");
        // Only the exact strings true or false are allowed, so a typo such as TRUE fails instead
        // of silently disabling the handoff.
        if (!enabled.equals("true") && !enabled.equals("false"))
            throw new IOException("domino.handoff.enabled must be true or false");
        if (!isEnabled()) return;
        if (!config.mode.equals("sametime") || !config.secureCookies)
            throw new IOException("Domino handoff requires native Sametime and an HTTPS public origin");
        // The directory provider must be snapshot or http, and domino.expectedReplicaId must be
        // exactly 16 hex digits.
        if (!(config.values.getProperty("directory.provider", "configured").equals("snapshot")
                    || config.values.getProperty("directory.provider", "configured").equals("http"))
                || !config.values.getProperty("domino.expectedReplicaId", "").matches("[A-Fa-f0-9]{16}"))
            throw new IOException("Domino handoff requires the private snapshot directory and replica guard");
        URI endpoint = URI.create(requiredSetting("domino.handoff.identityUrl"));
        String expected = "/" + config.values.getProperty("domino.database") + "/ITS2026BrowserRoomAccess";
        if (!endpoint.getScheme().equals("http") || !"127.0.0.1".equals(endpoint.getHost())
            || endpoint.getUserInfo() != null || endpoint.getFragment() != null
            || endpoint.getQuery() != null || !endpoint.getPath().equals(expected)
            || (endpoint.getPort() != -1 && endpoint.getPort() != 80))
            throw new IOException("Identity endpoint must be the configured database's fixed loopback HTTP agent");
        if (!requiredSetting("domino.handoff.loginPath").equals(
                "/" + config.values.getProperty("domino.database") + "/xpLandingMain.xsp"))
            throw new IOException("Domino login must use the same-origin configured database landing page");
        for (String setting : new String[] { "domino.handoff.java", "domino.handoff.classPath",
                "domino.handoff.sametimeIni" }) requiredSetting(setting);
    }

    public boolean isEnabled() {
        return config.values.getProperty("domino.handoff.enabled", "false").equals("true");
    }

    private String requiredSetting(String key) throws IOException {
        String value = config.values.getProperty(key, "").trim();
        if (value.isEmpty()) throw new IOException("Missing handoff setting: " + key);
        return value;
    }

    /**
     * Returns the DomAuthSessId value as a char array the caller can wipe. A header over 16384
     * chars is ignored and so ends in the 401 for a missing cookie; a repeated cookie name, a bare
     * name, or a value outside 8 to 4096 token characters also gives 401.
     */
    public static char[] readDominoSessionCookie(String header) {
        String cookie = null;
        if (header != null && header.length() <= 16_384) {
            for (String raw : header.split(";")) {
                String[] pair = raw.trim().split("=", 2);
                if (pair[0].equalsIgnoreCase(COOKIE_NAME)) {
                    if (cookie != null || pair.length != 2
                            || !pair[1].matches("[A-Za-z0-9_+/=.-]{8,4096}"))
                        throw new BridgeException(401, "Open Team Sessions and sign in again.");
                    cookie = pair[1];
                }
            }
        }
        if (cookie == null) throw new BridgeException(401, "Open Team Sessions and sign in before entering a room.");
        return cookie.toCharArray();
    }

    public IssuedSametimeToken exchangeAuthenticatedSession(char[] sessionCookie, String roomId) throws Exception {
        if (!isEnabled()) throw new BridgeException(404, "Domino room sign-in is not enabled.");
        if (!roomId.matches("[A-Fa-f0-9]{32}")) throw new BridgeException(400, "Select a room from Team Sessions.");
        // The exchange runs in a separate JVM with the Domino/Sametime class path.
        Process helper = new ProcessBuilder(requiredSetting("domino.handoff.java"), "-cp",
                requiredSetting("domino.handoff.classPath"),
                DominoSessionTokenExchange.class.getName(), "--private-helper",
                config.file.toString()).start();
        // If the helper stalls, it is killed after 30 seconds; the pending read then hits end of
        // stream and fails as an IOException.
        ScheduledFuture<?> deadline = DEADLINES.schedule(helper::destroyForcibly, 30, TimeUnit.SECONDS);
        try {
            // Closing the writer flushes both strings and ends the helper's stdin before the reply
            // is read.
            try (DataOutputStream out = new DataOutputStream(helper.getOutputStream())) {
                out.writeUTF(new String(sessionCookie));
                // Upper-cased because the helper's own check accepts only A-F and 0-9.
                out.writeUTF(roomId.toUpperCase(Locale.ROOT));
            }
            try (DataInputStream in = new DataInputStream(helper.getInputStream())) {
                if (!in.readUTF().equals("ITS-DOMINO-TOKEN-2")) throw new IOException("Invalid helper response");
                if (!in.readBoolean()) {
                    String stage = in.readUTF();
                    // The stage is logged only when it is one of the known names, so no other
                    // helper text reaches the log; the browser gets the same 401 whatever the
                    // stage.
                    if (List.of("configuration", "request", "domino-session", "room-policy",
                            "token-provider").contains(stage))
                        BridgeLogging.LOG.warning("event=domino-handoff-rejected stage=" + stage);
                    throw new BridgeException(401, "Your Domino session could not be verified. Sign in to Team Sessions again.");
                }
                String identity = in.readUTF();
                String displayName = in.readUTF();
                char[] token = in.readUTF().toCharArray();
                // Bounds are identity 1 to 512 chars and token 50 to 8192; the token chars are
                // zeroed before rejecting.
                if (identity.isEmpty() || identity.length() > 512
                        || token.length < 50 || token.length > 8192) {
                    Arrays.fill(token, '\0');
                    throw new IOException("Incomplete helper response");
                }
                return new IssuedSametimeToken(identity, displayName, token);
            }
        } finally {
            // Runs on every outcome: the caller's cookie array ends up zeroed, the deadline is
            // dropped, and the helper is killed if still running so its pipes can be closed.
            Arrays.fill(sessionCookie, '\0');
            deadline.cancel(false);
            helper.destroyForcibly();
            helper.getInputStream().close();
            helper.getErrorStream().close();
        }
    }

    /**
     * Use in try-with-resources so the token chars are zeroed after use; identity and display name
     * stay readable.
     */
    public static final class IssuedSametimeToken implements AutoCloseable {
        public final String identity;
        public final String displayName;
        public final char[] token;
        private IssuedSametimeToken(String identity, String displayName, char[] token) { this.identity = identity; this.displayName = displayName; this.token = token; }
        @Override public void close() { Arrays.fill(token, '\0'); }
    }

    /**
     * Asks the configured Domino agent who owns the cookie. 32 random bytes become a 64-char
     * upper-case hex nonce that the reply must echo, tying the answer to this request; the
     * connection goes to loopback but carries the public origin as Host.
     */
    private UserIdentity verifyDominoSession(char[] cookie, String roomId) throws Exception {
        byte[] randomBytes = new byte[32];
        new SecureRandom().nextBytes(randomBytes);
        StringBuilder nonce = new StringBuilder();
        for (byte b : randomBytes) nonce.append(String.format("%02X", b & 255));
        URI endpoint = URI.create(requiredSetting("domino.handoff.identityUrl") + "?OpenAgent&Action=identity&Nonce=" + nonce + "&Room=" + roomId);
        HttpURLConnection request = DominoLoopbackHttp.open(endpoint, config.getBrowserOrigin());
        // Redirects are not followed, so a login redirect is a non-200 response and fails.
        request.setInstanceFollowRedirects(false);
        request.setConnectTimeout(5_000);
        request.setReadTimeout(5_000);
        request.setUseCaches(false);
        request.setRequestProperty("Cookie", COOKIE_NAME + "=" + new String(cookie));
        request.setRequestProperty("Accept", "text/plain");
        try {
            // Reading a header sends the request; anything but 200 with text/plain is treated as
            // an unconfirmed session.
            String type = request.getHeaderField("Content-Type");
            if (request.getResponseCode() != 200 || type == null
                    || !type.toLowerCase(Locale.ROOT).startsWith("text/plain"))
                throw new IOException("Domino did not confirm this session");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = request.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int read; (read = in.read(buffer)) != -1;) {
                    // Checked before each write, so a 4096-byte body is accepted and 4097 bytes
                    // fail.
                    if (body.size() + read > 4096) throw new IOException("Identity response too large");
                    body.write(buffer, 0, read);
                }
            }
            return parseVerifiedIdentity(new String(body.toByteArray(), StandardCharsets.UTF_8),
                    nonce.toString(), roomId, config.values.getProperty("domino.expectedReplicaId"));
        } finally { request.disconnect(); }
    }

    /**
     * Expects exactly six lines: marker, nonce, replica id, URL-encoded name, URL-encoded display
     * name and room id. CRLF becomes LF and outer blank lines are trimmed, while the -1 limit
     * keeps inner empty lines so an extra line fails the count. The nonce must match exactly;
     * replica and room ignore case.
     */
    public static UserIdentity parseVerifiedIdentity(String response, String expectedNonce,
            String roomId, String expectedReplica) throws Exception {
        String[] lines = response.replace("\r\n", "\n").trim().split("\n", -1);
        if (lines.length != 6 || !lines[0].equals("ITS-DOMINO-IDENTITY-1")
                || !lines[1].equals(expectedNonce) || !lines[2].equalsIgnoreCase(expectedReplica)
                || !lines[5].equalsIgnoreCase(roomId)) throw new IOException("Domino identity response does not match this request");
        String sourceName = URLDecoder.decode(lines[3], "UTF-8");
        String displayName = URLDecoder.decode(lines[4], "UTF-8");
        if (sourceName.equalsIgnoreCase("Anonymous") || sourceName.equalsIgnoreCase("CN=Anonymous"))
            throw new IOException("Authenticated Domino identity required");
        if (sourceName.length() > 512 || displayName.length() > 256
                || sourceName.indexOf('\r') >= 0 || sourceName.indexOf('\n') >= 0
                || displayName.indexOf('\r') >= 0 || displayName.indexOf('\n') >= 0)
            throw new IOException("Invalid Domino identity");
        return new UserIdentity(convertVerifiedDominoName(sourceName), displayName);
    }

    /**
     * Rewrites a slash-separated canonical name into comma-separated RDNs: CN=User
     * One/OU=Sales/O=Org becomes CN=User One,OU=Sales,O=Org. The first part must be CN, only CN,
     * OU, O and C are allowed, and keys are upper-cased; Rdn escapes special characters, so a
     * value of Sales, East becomes Sales\, East. A trailing slash gives an empty part that fails
     * the '=' check.
     */
    public static String convertDominoCanonicalName(String source) throws Exception {
        List<String> parts = new ArrayList<String>();
        for (String component : source.split("/", -1)) {
            int equals = component.indexOf('=');
            if (equals < 1) throw new IOException("Canonical Domino identity required");
            String type = component.substring(0, equals).toUpperCase(Locale.ROOT);
            String value = component.substring(equals + 1);
            if (!Arrays.asList("CN", "OU", "O", "C").contains(type) || value.isEmpty())
                throw new IOException("Unsupported Domino name component");
            if (parts.isEmpty() && !type.equals("CN"))
                throw new IOException("Canonical common name required");
            parts.add(new Rdn(type, value).toString());
        }
        return String.join(",", parts);
    }

    /**
     * Final gate for a name from Domino: blank, over 512 chars, Anonymous or containing control
     * characters is refused. A name with / or = must be fully canonical, anything else is a bare
     * common name, so User One becomes CN=User One.
     */
    public static String convertVerifiedDominoName(String source) throws Exception {
        if (source == null || source.trim().isEmpty() || source.length() > 512
                || source.equalsIgnoreCase("Anonymous") || source.chars().anyMatch(c -> c < 32 || c == 127))
            throw new IOException("Authenticated Domino identity required");
        return source.contains("/") || source.contains("=") ? convertDominoCanonicalName(source)
                : new Rdn("CN", source).toString();
    }

    /**
     * Reads the single JWT_SECRET line (key case-insensitive, leading spaces allowed) from the
     * configured ini file, base64-decodes it and strictly decodes it as UTF-8, where malformed
     * bytes throw. The raw key bytes are zeroed once decoded.
     */
    private String issueNativeToken(UserIdentity user) throws Exception {
        String encoded = null;
        for (String line : Files.readAllLines(Paths.get(requiredSetting("domino.handoff.sametimeIni")), StandardCharsets.UTF_8)) {
            if (line.matches("(?i)^\\s*JWT_SECRET\\s*=.*")) {
                if (encoded != null) throw new IOException("Duplicate JWT setting");
                encoded = line.substring(line.indexOf('=') + 1).trim();
            }
        }
        if (encoded == null) throw new IOException("JWT setting unavailable");
        byte[] key = Base64.getDecoder().decode(encoded);
        // The Sametime proxy classes are only on the helper's class path, so they are reached reflectively.
        Class<?> configClass = Class.forName("com.hcl.sametime.proxy.STConfiguration");
        Object configuration = configClass.getConstructor().newInstance();
        try {
            String secret = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(key)).toString();
            configClass.getField("jwtSecret").set(configuration, secret);
        } finally { Arrays.fill(key, (byte) 0); }
        // Configured for a one-minute access token with refresh disabled and a fresh random
        // refresh seed per call.
        configClass.getField("jwtAccessDurationMinutes").setInt(configuration, 1);
        configClass.getField("jwtRefreshDurationDays").setInt(configuration, 1);
        configClass.getField("jwtRefreshDurationOffsetMinutes").setInt(configuration, 0);
        configClass.getField("enableStandaloneJwt").setBoolean(configuration, true);
        configClass.getField("refreshJwtEnabled").setBoolean(configuration, false);
        configClass.getField("refreshJwtSeed").set(configuration, UUID.randomUUID().toString());
        Class<?> serviceClass = Class.forName("com.hcl.sametime.proxy.jwt.JwtService");
        Object service = serviceClass.getConstructor(configClass).newInstance(configuration);
        // The method is found by its exact seven-parameter signature; the user's id and display
        // name are passed with four empty strings and false, and the result array is indexed by
        // the service's JWT_TOKEN_IDX constant.
        String[] tokens = (String[]) serviceClass.getMethod("generateJwtTokens", String.class, String.class, String.class, String.class, String.class, String.class, boolean.class)
                .invoke(service, user.id, user.displayName, "", "", "", "", false);
        String token = tokens[serviceClass.getField("JWT_TOKEN_IDX").getInt(null)];
        Arrays.fill(tokens, null);
        // A compact JWT has three dot-separated parts, so any other shape is refused.
        if (token == null || token.length() > 8192 || token.split("\\.").length != 3)
            throw new IOException("Provider returned no usable token");
        return token;
    }

    /**
     * Helper entry point. The reply stream wraps the raw stdout descriptor, captured before
     * System.out and System.err are swapped for a sink, so only protocol bytes reach the parent.
     * The stage value advances as each step starts, and catching Throwable makes every failure,
     * even an Error, produce a well-formed failure frame naming the step.
     */
    public static void main(String[] args) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(FileDescriptor.out));
        // Keep stray library output off the protocol stream.
        PrintStream suppressed = new PrintStream(new OutputStream() { public void write(int b) { } });
        System.setOut(suppressed); System.setErr(suppressed);
        char[] cookieChars = null;
        String stage = "configuration";
        try {
            if (args.length != 2 || !args[0].equals("--private-helper")) throw new IOException("Private helper mode required");
            DominoSessionTokenExchange exchange = new DominoSessionTokenExchange(new BridgeConfiguration(Paths.get(args[1])));
            if (!exchange.isEnabled()) throw new IOException("Handoff disabled");
            stage = "request";
            DataInputStream in = new DataInputStream(System.in);
            // The cookie name is prepended so the same header validation applies here as in the
            // bridge.
            cookieChars = readDominoSessionCookie(COOKIE_NAME + "=" + in.readUTF());
            String roomId = in.readUTF();
            if (!roomId.matches("[A-F0-9]{32}")) throw new IOException("Invalid room");
            stage = "domino-session";
            UserIdentity user = exchange.verifyDominoSession(cookieChars, roomId);
            stage = "room-policy";
            // Room access is checked against the snapshot directory except when the provider is
            // http.
            if (!exchange.config.values.getProperty("directory.provider", "configured").equals("http"))
                try (SnapshotRoomDirectory rooms = new SnapshotRoomDirectory(exchange.config)) { rooms.requireRoomAccess(user, roomId); }
            stage = "token-provider";
            String token = exchange.issueNativeToken(user);
            out.writeUTF("ITS-DOMINO-TOKEN-2"); out.writeBoolean(true); out.writeUTF(user.id);
            out.writeUTF(user.displayName); out.writeUTF(token); out.flush();
        } catch (Throwable thrown) {
            out.writeUTF("ITS-DOMINO-TOKEN-2"); out.writeBoolean(false); out.writeUTF(stage);
            out.flush();
        } finally { if (cookieChars != null) Arrays.fill(cookieChars, '\0'); }
    }
}
