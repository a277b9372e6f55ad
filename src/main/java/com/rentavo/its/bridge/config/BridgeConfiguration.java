/*
 * Reads a UTF-8 properties file once and turns it into public final fields, rejecting the whole
 * file with an IOException on the first invalid or inconsistent setting. The constructor order
 * matters: mode, port and the TLS and proxy flags come first because the default origin, origin
 * checks, session ceilings and rate defaults are derived from them. Relative keystore and room
 * catalog paths are resolved against the configuration file's directory. Build version and
 * optional source metadata are loaded from classpath resources in static initializers, so a
 * missing or malformed version resource makes the class unusable.
 */
package com.rentavo.its.bridge.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/** Strict operator-owned configuration. */
public final class BridgeConfiguration {
    /**
     * The raw properties stay public because logging, secrets and directory selection read keys
     * that have no field here.
     */
    public final Properties values;
    public final Path file;
    public final Path roomCatalog;
    public final Path tlsKeyStore;
    public final boolean tlsEnabled;
    public final String mode;
    public final String sametimeHost;
    public final int port;
    public final int maxSessions;
    public final int maxJoinedRooms;
    public final int sessionTimeoutSeconds;
    public final int sessionCreationsPerMinute;
    public final int loginAttemptsPerMinute;
    public final int lifecycleWorkers;
    public final int messageWorkers;
    public final int operationQueueCapacity;
    public final int cleanupWorkers;
    public final int eventEncodingWorkers;
    public final int syntheticSeedMessages;
    public final int syntheticRoomCount;
    public final int sametimePort;
    public final URI publicOrigin;
    public final boolean proxyEnabled;
    public final boolean secureCookies;
    public final DominoAuthentication dominoAuthentication;
    /**
     * Initialized before BUILD_SOURCE; an IllegalStateException from either reader surfaces as a
     * class initialization failure on first use of this class.
     */
    public static final String VERSION = readBuildVersion();
    // Optional build provenance bundled as a classpath resource.
    public static final Properties BUILD_SOURCE = readBuildSource();

    /**
     * An absent resource yields empty properties; only a read failure of a present resource is
     * fatal.
     */
    private static Properties readBuildSource() {
        Properties p = new Properties();
        try (InputStream in = BridgeConfiguration.class.getResourceAsStream("/bridge-source.properties")) {
            if (in != null) p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Invalid build source metadata", e);
        }
        return p;
    }

    /**
     * The resource is mandatory and the version must consist of letters, digits, dots and hyphens;
     * a missing key falls back to empty text, which the one-or-more pattern rejects.
     */
    private static String readBuildVersion() {
        Properties p = new Properties();
        try (InputStream in = BridgeConfiguration.class.getResourceAsStream("/bridge-version.properties")) {
            if (in == null) throw new IOException("Missing bridge version metadata");
            p.load(in);
            String v = p.getProperty("version", "");
            if (!v.matches("[A-Za-z0-9.-]+")) throw new IOException("Invalid bridge version metadata");
            return v;
        } catch (IOException e) {
            throw new IllegalStateException("Bridge build metadata is unavailable", e);
        }
    }

    public BridgeConfiguration(Path configFile) throws IOException {
        // Absolute and normalized so getParent, used below to resolve relative paths, returns the
        // containing directory.
        file = configFile.toAbsolutePath().normalize();
        values = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            values.load(r);
        }
        // Defaults to demo and is trimmed; only demo, sametime and load pass.
        mode = values.getProperty("transport.mode", "demo").trim();
        if (!(mode.equals("demo") || mode.equals("sametime")
                || mode.equals("load"))) {
            throw new IOException("transport.mode must be demo, sametime or load");
        }
        port = readBoundedInteger("http.port", 8789, 1024, 65535);
        // The literal true/false check is needed because Boolean.parseBoolean would silently turn
        // any other text, such as yes, into false.
        String tls = values.getProperty("tls.enabled", "false").trim();
        if (!(tls.equals("true") || tls.equals("false"))) {
            throw new IOException("tls.enabled must be true or false");
        }
        tlsEnabled = Boolean.parseBoolean(tls);
        String proxy = values.getProperty("http.proxyEnabled", "false").trim();
        if (!(proxy.equals("true") || proxy.equals("false"))) {
            throw new IOException("http.proxyEnabled must be true or false");
        }
        proxyEnabled = Boolean.parseBoolean(proxy);
        // Must follow port and tlsEnabled because the default origin is built from them, and the
        // selection check then needs proxyEnabled.
        publicOrigin = readPublicOrigin();
        validateOriginSelection();
        // Secure cookies follow the public origin's scheme rather than tlsEnabled, so proxy mode
        // with an https origin and TLS off still gets them.
        secureCookies = publicOrigin.getScheme().equals("https");
        String keyStore = values.getProperty("tls.keyStore", "").trim();
        if (tlsEnabled && keyStore.isEmpty()) {
            throw new IOException("tls.keyStore is required for HTTPS");
        }
        // Null when no keystore is configured; existence is checked only when TLS is enabled.
        tlsKeyStore = keyStore.isEmpty() ? null
            : file.getParent().resolve(keyStore).normalize();
        if (tlsEnabled && !Files.isRegularFile(tlsKeyStore)) {
            throw new IOException("TLS keystore does not exist");
        }
        // The session ceiling is 600 in load mode and 32 in demo mode, while sametime mode reads
        // its own limit of 1 to 600; for example sametime with a limit of 100 allows
        // sessions.maximum up to 100, but demo with 40 fails.
        int ceiling = mode.equals("load") ? 600 : 32;
        if (mode.equals("sametime")) {
            ceiling = readBoundedInteger("sessions.nativeQualificationLimit", 32, 1, 600);
        }
        maxSessions = readBoundedInteger("sessions.maximum", 8, 1, ceiling);
        maxJoinedRooms = readBoundedInteger("sessions.maximumJoinedRooms", 8, 1, 32);
        // Load-mode defaults scale with maxSessions: 50 sessions gives 200 creations and 200 login
        // attempts per minute, against 32 and 10 in other modes; explicit values must stay within
        // 1 to 10000.
        sessionCreationsPerMinute = readBoundedInteger("sessions.creationsPerMinute", mode.equals("load") ? maxSessions * 4 : 32, 1, 10000);
        loginAttemptsPerMinute = readBoundedInteger("authentication.attemptsPerMinute", mode.equals("load") ? maxSessions * 4 : 10, 1, 10000);
        lifecycleWorkers = readBoundedInteger("operations.lifecycleWorkers", 4, 1, 64);
        messageWorkers = readBoundedInteger("operations.messageWorkers", 4, 1, 64);
        operationQueueCapacity = readBoundedInteger("operations.queueCapacity", 1024, 1, 8192);
        cleanupWorkers = readBoundedInteger("operations.cleanupWorkers", 2, 1, 64);
        eventEncodingWorkers = readBoundedInteger("events.encodingWorkers", 2, 1, 16);
        // The synthetic keys are read only in load mode; other modes fix both values at 20 and
        // ignore those keys.
        syntheticSeedMessages = mode.equals("load")
            ? readBoundedInteger("load.seedMessages", 20, 0, 1000) : 20;
        syntheticRoomCount = mode.equals("load")
            ? readBoundedInteger("load.roomCount", 20, 1, 64) : 20;
        sessionTimeoutSeconds =
            readBoundedInteger("sessions.timeoutSeconds", 180, 30, 3600);
        sametimePort = readBoundedInteger("sametime.port", 1533, 1, 65535);
        sametimeHost = values.getProperty("sametime.host", "").trim();
        if (mode.equals("sametime") && sametimeHost.isEmpty()) {
            throw new IOException("sametime.host is required");
        }
        // Load mode needs TLS, load.isolated exactly true, an empty sametime.host and no key
        // starting with domino. or sametime.; even an explicit sametime.port fails, though its
        // default was read above.
        if (mode.equals("load")
                && (!tlsEnabled
                || !values.getProperty("load.isolated", "false").equals("true")
                || !sametimeHost.isEmpty()
                || values.stringPropertyNames().stream()
                    .anyMatch(k -> k.startsWith("domino.")
                        || k.startsWith("sametime.")))) {
            throw new IOException("Load mode requires HTTPS, load.isolated=true and no Sametime/Domino settings");
        }
        String catalog = values.getProperty("rooms.catalog", "").trim();
        String directoryProvider = values.getProperty("directory.provider", "configured");
        if (!(directoryProvider.equals("configured")
                || directoryProvider.equals("domino")
                || directoryProvider.equals("snapshot")
                || directoryProvider.equals("http"))) {
            throw new IOException("Invalid directory.provider");
        }
        // Any provider other than configured is native and needs sametime mode.
        boolean nativeDirectory = directoryProvider.equals("domino")
                || directoryProvider.equals("snapshot")
                || directoryProvider.equals("http");
        if (nativeDirectory && !mode.equals("sametime")) {
            throw new IOException("Domino directory requires the explicit Sametime profile");
        }
        // A catalog is required for the configured and snapshot providers, except in load mode,
        // which uses the synthetic directory.
        if (catalog.isEmpty()
                && (directoryProvider.equals("configured")
                    || directoryProvider.equals("snapshot"))
                && !mode.equals("load")) {
            throw new IOException("rooms.catalog is required");
        }
        // The http provider needs an https public origin, shown by secureCookies, and
        // domino.handoff.enabled exactly true.
        if (directoryProvider.equals("http")
                && (!secureCookies || !values.getProperty("domino.handoff.enabled", "false")
                    .equals("true"))) {
            throw new IOException(
                "HTTP room discovery requires HTTPS and authenticated Domino handoff");
        }
        roomCatalog = catalog.isEmpty() ? null
            : file.getParent().resolve(catalog).normalize();
        // Validated here and the results discarded so a bad logging value fails --check-config as
        // well, before BridgeLogging reads the same keys.
        readBoundedInteger("logging.fileBytes", 10 * 1024 * 1024, 65536, 100 * 1024 * 1024);
        readBoundedInteger("logging.fileCount", 5, 2, 20);
        // Domino guards and credentials are checked only for the domino provider; otherwise
        // dominoAuthentication stays null.
        if (directoryProvider.equals("domino")) {
            validateDominoGuards();
            dominoAuthentication = new DominoAuthentication(values);
        } else {
            dominoAuthentication = null;
        }
    }

    private URI readPublicOrigin() throws IOException {
        String configured = values.getProperty("http.publicOrigin", "").trim();
        if (configured.isEmpty()) configured = createLocalListenerOrigin();
        final URI result;
        try {
            result = new URI(configured);
        } catch (URISyntaxException e) {
            throw new IOException("Invalid http.publicOrigin");
        }
        String path = result.getRawPath();
        // An origin with a trailing slash fails because its path is a slash; an absent port gives
        // -1, which passes, so scheme-default ports are allowed.
        if (result.getRawUserInfo() != null
                || result.getRawQuery() != null
                || result.getRawFragment() != null
                || (path != null && !path.isEmpty())
                || result.getHost() == null
                || result.getPort() == 0
                || result.getPort() > 65535) {
            throw new IOException("http.publicOrigin must be an origin without path, query or credentials");
        }
        return result;
    }

    private void validateOriginSelection() throws IOException {
        if (proxyEnabled) {
            boolean configured = !values.getProperty("http.publicOrigin", "")
                .trim().isEmpty();
            boolean https = publicOrigin.getScheme().equals("https");
            if (configured && https && !tlsEnabled) return;
            throw new IOException("Proxy mode requires an explicit HTTPS public origin and tls.enabled=false");
        }
        if (!publicOrigin.toString().equals(createLocalListenerOrigin())) {
            throw new IOException("A public origin requires explicit loopback proxy mode");
        }
    }

    /**
     * The host is always the IPv4 loopback address and the scheme follows tlsEnabled.
     */
    private String createLocalListenerOrigin() {
        String scheme = "http";
        if (tlsEnabled) {
            scheme = "https";
        }
        return scheme
            + "://127.0.0.1:" + port;
    }

    /**
     * Requires server, database and pilot users to be non-blank and the replica ID to be 16 hex
     * characters. Discovery defaults to guarded, and all-active skips the per-room checks.
     */
    private void validateDominoGuards() throws IOException {
        for (String key : new String[]{"domino.server", "domino.database", "domino.pilotUsers"}) {
            if (values.getProperty(key, "").trim().isEmpty()) {
                throw new IOException("Missing setting: " + key);
            }
        }
        if (!values.getProperty("domino.expectedReplicaId", "").matches("[A-Fa-f0-9]{16}")) {
            throw new IOException("Invalid Domino replica guard");
        }
        String mode = values.getProperty("domino.discovery", "guarded");
        if (mode.equals("all-active")) {
            return;
        }
        if (!mode.equals("guarded")) {
            throw new IOException("domino.discovery must be guarded or all-active");
        }
        String rooms = values.getProperty("domino.rooms", "");
        // An empty room list means one unnamed room whose keys sit directly under domino.; split
        // with -1 keeps empty segments so a||b yields an empty key that fails the pattern.
        String[] keys = rooms.isEmpty() ? new String[]{""} : rooms.split("\\|", -1);
        if (keys.length > 8) throw new IOException("At most eight guarded rooms are supported");
        Set<String> names = new HashSet<String>();
        for (String key : keys) {
            if (!names.add(key) || !rooms.isEmpty() && !key.matches("[A-Za-z0-9_-]+")) {
                throw new IOException("Invalid or duplicate Domino room key");
            }
            // For example rooms ops|dev require domino.room.ops.roomUnid and
            // domino.room.dev.roomUnid, each 32 hex characters, plus a matching place ID and
            // non-blank room name.
            String prefix = key.isEmpty() ? "domino." : "domino.room." + key + ".";
            boolean identity = values.getProperty(prefix + "roomUnid", "").matches("[A-Fa-f0-9]{32}")
                && values.getProperty(prefix + "expectedPlaceId", "").matches("[A-Fa-f0-9]{32}")
                && !values.getProperty(prefix + "expectedRoomName", "").trim().isEmpty();
            if (!identity) throw new IOException("Invalid Domino room identity guard");
        }
    }

    /**
     * Trims the value and turns out-of-range numbers into NumberFormatException so both bad forms
     * give one message naming the key; the fallback applies only when the key is absent.
     */
    private int readBoundedInteger(String name, int fallback, int minimum, int maximum)
            throws IOException {
        try {
            final int value = Integer.parseInt(values.getProperty(name, String.valueOf(fallback)).trim());
            if (value < minimum || value > maximum) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException e) {
            throw new IOException("Invalid setting: " + name);
        }
    }

    public String getBrowserOrigin() {
        return publicOrigin.toString();
    }

    public String getBrowserAuthority() {
        // The raw authority is host and optional port without the scheme.
        return publicOrigin.getRawAuthority();
    }

    /**
     * The alias key uses the lower-cased account, but the fallback returns the account as given.
     */
    public String resolveSametimeLoginAlias(String account) {
        return values.getProperty(
            "sametime.alias." + account.toLowerCase(Locale.ROOT), account);
    }
}
