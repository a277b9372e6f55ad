/*
 * Routes every HTTP request the bridge receives. Each request passes a Host check, then is served
 * as a public health check, metrics, a fixed browser asset, the admin page or Domino native login,
 * and otherwise goes to the /api/v1 endpoints, which find a browser session by cookie and serve
 * reads, an event stream or form-encoded POST commands. The constructor builds the shared
 * collaborators from one configuration and gives handleHttpRequest to the listener as its
 * callback. It also gives createBrowserStateResponse to the event streams, so pushed and polled
 * state have the same shape. Each request ends in one reply: rejections keep their status, other
 * failures become 500, and the exchange is closed in finally.
 */
package com.rentavo.its.bridge.http;

import com.rentavo.its.bridge.config.BridgeConfiguration;
import com.rentavo.its.bridge.config.BridgeLogging;
import com.rentavo.its.bridge.config.RoomContentSettings;
import com.rentavo.its.bridge.security.AdminAccess;
import com.rentavo.its.bridge.security.DominoSessionTokenExchange;
import com.rentavo.its.bridge.service.ActiveLoadTest;
import com.rentavo.its.bridge.service.BrowserSession;
import com.rentavo.its.bridge.service.PerformanceMonitor;
import com.rentavo.its.bridge.service.PublishedLoadTests;
import com.rentavo.its.bridge.service.SessionRegistry;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class BridgeHttpServer implements AutoCloseable {
	private final BridgeConfiguration configuration;
	private final SessionRegistry sessions;
	private final DominoSessionTokenExchange dominoHandoff;
	private final NonblockingHttpListener server;
	private final String cookieName;
	private final BrowserEventStreams eventStreams;
	private final AdminAccess adminAccess;
	private final PerformanceMonitor performance;
	private final PublishedLoadTests publishedTests;
	private final ActiveLoadTest activeTest;
	private final RoomContentSettings roomContentSettings;

	public BridgeHttpServer(final BridgeConfiguration configuration, final SessionRegistry sessions) throws IOException {
		this.configuration = configuration;
		this.dominoHandoff = new DominoSessionTokenExchange(configuration);
		this.sessions = sessions;
		adminAccess = new AdminAccess(configuration);
		publishedTests = new PublishedLoadTests(configuration);
		activeTest = new ActiveLoadTest(configuration);
		roomContentSettings = new RoomContentSettings(configuration);
		// Browsers accept a "__Host-" cookie only with Secure and Path=/ and without Domain, which
		// createSessionCookie supplies when secureCookies is set. Cookies are not scoped by port,
		// so adding the port keeps bridges on one host apart. For example, port 8443 with secure
		// cookies gives "__Host-ITSBRIDGE_8443".
		cookieName = (configuration.secureCookies ? "__Host-ITSBRIDGE_" : "ITSBRIDGE_") + configuration.port;
		// handleHttpRequest uses eventStreams and performance, which are assigned below, so it
		// must run only after the constructor has returned.
		this.server = new NonblockingHttpListener(configuration, this::handleHttpRequest);
		eventStreams = new BrowserEventStreams(sessions, this::createBrowserStateResponse, configuration);
		// The load supplier passes false, while the admin overview asks for
		// createLoadSnapshot(true).
		performance = new PerformanceMonitor(configuration, this::createMetricsSnapshot,
				() -> sessions.createLoadSnapshot(false));
	}

	public void startListening() throws IOException {
		server.startListening();
	}

	private void handleHttpRequest(final HttpExchange exchange) throws IOException {
		// The elapsed time is recorded as "http.work" in finally, so rejected and failed requests
		// are measured too.
		final long startNanos = System.nanoTime();
		sessions.getMeasurements().increment("http.requests");
		// The same id goes into the response header, into error bodies and into every log line, so
		// a client's report can be matched to the server log.
		final String requestId = UUID.randomUUID().toString();
		exchange.getResponseHeaders().set("X-Request-ID", requestId);
		try {
			// The Host header must exactly equal the configured authority, and this runs before
			// any routing, so even health checks need it. A missing Host gives null, which fails
			// equals and returns 403.
			if (!configuration.getBrowserAuthority().equals(exchange.getRequestHeaders().getFirst("Host"))) {
				throw new BridgeException(403, "Invalid bridge host.");
			}
			final String path = exchange.getRequestURI().getPath();
			final String method = exchange.getRequestMethod();

			if ("GET".equals(method) && "/health/live".equals(path)) {
				sendJsonResponse(exchange, 200,
						Json.createObject("status", "UP", "version", BridgeConfiguration.VERSION));
				return;
			}
			// Readiness follows only the directory: 503 while it is not ready.
			// sametimeConnectionChecked is always reported as false.
			if ("GET".equals(method) && "/health/ready".equals(path)) {
				final boolean ready = sessions.isDirectoryReady();
				sendJsonResponse(exchange, ready ? 200 : 503,
						Json.createObject("status", ready ? "READY" : "UNAVAILABLE", "mode", configuration.mode,
								"directory", sessions.getDirectorySourceName(), "sametimeConnectionChecked", false));
				return;
			}
			if ("GET".equals(method) && "/metrics".equals(path)) {
				sendJsonResponse(exchange, 200, createMetricsSnapshot());
				return;
			}

			// Only this fixed list of paths reaches the resource lookup, so request paths can
			// never choose other files under /web/. "/domino-login" serves the same index page as
			// "/".
			if ("GET".equals(method) && ("/".equals(path) || "/domino-login".equals(path) || "/app.js".equals(path)
					|| "/room-content.js".equals(path) || "/room-content.css".equals(path)
					|| "/room-password.js".equals(path) || "/room-password.css".equals(path)
					|| "/style.css".equals(path) || "/brand-mark.svg".equals(path) || "/admin.js".equals(path)
					|| "/admin.css".equals(path))) {
				serveBrowserAsset(exchange, "/domino-login".equals(path) ? "/" : path);
				return;
			}

			if ("GET".equals(method) && "/admin".equals(path)) {
				final BrowserSession session;
				try {
					// No session is created here. A missing or unknown cookie gives 401, which
					// becomes a redirect to the sign-in page, and any other status is rethrown.
					session = resolveBrowserSession(exchange, false);
				} catch (final BridgeException e) {
					if (e.status != 401) {
						throw e;
					}
					exchange.getResponseHeaders().set("Location", "/?admin=1");
					// A length of -1 tells HttpExchange that the response has no body.
					exchange.sendResponseHeaders(302, -1);
					return;
				}
				// A known session with no signed-in identity gets 401 from requireAdministrator as
				// a JSON error, not the redirect above.
				requireAdministrator(session);
				serveBrowserAsset(exchange, "/admin.html");
				return;
			}
			// This route matches any method, and only while the handoff is enabled. When it is
			// off, the path falls to the 404 below.
			if ("/names.nsf".equals(path) && dominoHandoff.isEnabled()) {
				new DominoLoginGateway(configuration).handleNativeLogin(exchange);
				return;
			}

			if (!path.startsWith("/api/v1/")) {
				throw new BridgeException(404, "Endpoint not found.");
			}
			// For reads an Origin header is optional but must match when present. POST commands
			// need it in any case, as checked further down.
			final String requestOrigin = exchange.getRequestHeaders().getFirst("Origin");
			if (requestOrigin != null && !configuration.getBrowserOrigin().equals(requestOrigin)) {
				throw new BridgeException(403, "Foreign origin rejected.");
			}

			// Only GET /api/v1/state and GET /api/v1/session may create a session when the cookie
			// is missing or unknown. Every other API call gets 401 instead.
			final BrowserSession browserSession = resolveBrowserSession(exchange,
					"GET".equals(method) && ("/api/v1/state".equals(path) || "/api/v1/session".equals(path)));
			if ("GET".equals(method) && "/api/v1/admin/overview".equals(path)) {
				requireAdministrator(browserSession);
				final Map<String, Object> load = sessions.createLoadSnapshot(true);
				final Map<String, Object> body = performance.overview(load);
				body.put("load", load);
				body.put("completedTests", publishedTests.snapshot());
				body.put("activeTest", activeTest.snapshot());
				body.put("build", BridgeConfiguration.VERSION);
				body.put("mode", configuration.mode);
				body.put("roomSettings", roomContentSettings.snapshot());
				// The overview hands the CSRF token to the admin page, which needs it for its own
				// POSTs.
				body.put("csrf", browserSession.csrf);
				sendJsonResponse(exchange, 200, body);
				return;
			}
			// Without an HTTP room directory this branch is skipped, and a GET to /api/v1/rooms
			// ends at the 405 below. The cookie characters are zeroed in finally, even when the
			// refresh throws.
			if ("GET".equals(method) && "/api/v1/rooms".equals(path) && browserSession.usesHttpRoomDirectory()) {
				final char[] cookie = DominoSessionTokenExchange.readDominoSessionCookie(
						String.join(";", exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())));
				try {
					browserSession.refreshHttpRoomDirectory(cookie);
				} finally {
					Arrays.fill(cookie, '\0');
				}
				sendJsonResponse(exchange, 200,
						Json.createObject("rooms", browserSession.createClientRoomCatalog(), "maxAgeSeconds", 30));
				return;
			}
			if ("GET".equals(method) && "/api/v1/rooms/participants".equals(path)) {
				final String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
				final Map<String, String> fields = decodeFormFields(query);
				final String roomId = fields.get("roomId");
				// A missing roomId, or one longer than 128 characters, gives 400 before the
				// session is asked.
				if (roomId == null || roomId.length() > 128) {
					throw new BridgeException(400, "A room identifier is required.");
				}
				sendJsonResponse(exchange, 200, browserSession.createJoinedRoomRoster(roomId));
				return;
			}
			if ("GET".equals(method) && "/api/v1/rooms/preview".equals(path)) {
				final String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
				final Map<String, String> fields = decodeFormFields(query);
				final String roomId = fields.get("roomId");
				final String count = fields.getOrDefault("limit", "10");
				// Only the exact strings "5", "10" and "20" pass, so "05" or "15" give 400 and
				// parseInt below cannot fail. With no limit, 10 is used.
				if (roomId == null || roomId.length() > 128 || !Arrays.asList("5", "10", "20").contains(count)) {
					throw new BridgeException(400, "Choose a joined room and 5, 10 or 20 messages.");
				}
				sendJsonResponse(exchange, 200, browserSession.createJoinedRoomPreview(roomId,
						Integer.parseInt(count)));
				return;
			}
			if ("GET".equals(method) && "/api/v1/session".equals(path)) {
				sendJsonResponse(exchange, 200, browserSession.createClientAccessState());
				return;
			}
			if ("GET".equals(method) && "/api/v1/state".equals(path)) {
				sendJsonResponse(exchange, 200, createBrowserStateResponse(browserSession));
				return;
			}
			if ("GET".equals(method) && "/api/v1/events".equals(path)) {
				streamBrowserStateChanges(exchange, browserSession);
				return;
			}
			// Every read route has returned by now, so any other method, or a GET to an unknown
			// API path, gives 405.
			if (!"POST".equals(method)) {
				throw new BridgeException(405, "POST required.");
			}
			// A POST needs both an Origin that equals the browser origin (a missing one fails) and
			// the session's token in X-ITS-CSRF. Both are checked before the body is read.
			if (!configuration.getBrowserOrigin().equals(requestOrigin)
					|| !browserSession.csrf.equals(exchange.getRequestHeaders().getFirst("X-ITS-CSRF"))) {
				throw new BridgeException(403, "Reload the page before continuing.");
			}
			final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			// Only the media type before ";" is compared, ignoring case.
			// "Application/X-WWW-Form-Urlencoded; charset=UTF-8" passes, and "text/plain" gives
			// 415.
			if (contentType == null
					|| !contentType.split(";", 2)[0].trim().equalsIgnoreCase("application/x-www-form-urlencoded")) {
				throw new BridgeException(415, "Form-encoded content required.");
			}
			// Bodies over 16 KiB give 413. Duplicate or malformed fields give 400.
			final Map<String, String> fields = decodeFormFields(readBoundedUtf8(exchange.getRequestBody(), 16 * 1024));
			// For sessions with an HTTP room directory, entering a room and posting a message are
			// first checked against the Domino cookie and the room password. roomPassword is
			// removed from fields, so the handlers below never see it. Both char arrays are zeroed
			// even when the check throws.
			if (browserSession.usesHttpRoomDirectory()
					&& ("/api/v1/rooms/enter".equals(path) || "/api/v1/messages".equals(path))) {
				final char[] cookie = DominoSessionTokenExchange.readDominoSessionCookie(
						String.join(";", exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())));
				final char[] password = fields.getOrDefault("roomPassword", "").toCharArray();
				fields.remove("roomPassword");
				try {
					browserSession.verifyHttpRoomRequest(cookie, fields.getOrDefault("roomId", ""), password,
							path.endsWith("/enter"));
				} finally {
					Arrays.fill(cookie, '\0');
					Arrays.fill(password, '\0');
				}
			}

			// Each case either throws, returns its own reply, or breaks to the shared 202 reply
			// below.
			switch (path) {
			case "/api/v1/login": {
				if (browserSession.usesHttpRoomDirectory()) {
					throw new BridgeException(403, "Use your authenticated Domino session.");
				}
				final String username = fields.getOrDefault("user", "").trim();
				final String password = fields.getOrDefault("password", "");
				// The trimmed name must have 1 to 128 characters and the password 1 to 512. The
				// rate limit is checked only after this validation passes.
				if (username.isEmpty() || username.length() > 128 || password.isEmpty() || password.length() > 512) {
					throw new BridgeException(400, "Enter a user name and password.");
				}
				sessions.checkLoginRateLimit();
				browserSession.authenticateUser(username, password.toCharArray());
				break;
			}
			case "/api/v1/login/domino": {
				if (!dominoHandoff.isEnabled()) {
					throw new BridgeException(404, "Domino room sign-in is not enabled.");
				}
				// The rate limit is checked before the Domino cookie is read or echoed back.
				sessions.checkLoginRateLimit();
				final char[] dominoSession = DominoSessionTokenExchange.readDominoSessionCookie(String.join("; ",
						exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())));
				exchange.getResponseHeaders().add("Set-Cookie",
						DominoLoginGateway.secureNativeCookie("DomAuthSessId=" + new String(dominoSession) + "; Path=/"));
				browserSession.authenticateDominoSession(dominoHandoff, dominoSession,
						fields.getOrDefault("roomId", ""));
				break;
			}
			case "/api/v1/rooms/enter":
				browserSession.enterAuthorizedRoom(fields.getOrDefault("roomId", ""));
				break;
			case "/api/v1/admin/settings":
				requireAdministrator(browserSession);
				// After the admin check this always gives 409, so nothing is changed here.
				throw new BridgeException(409, "Manage Files & Archive in ITS Admin: Display, Show content tab.");
			case "/api/v1/availability":
				browserSession.changeAvailability(fields.get("availability"));
				break;
			case "/api/v1/rooms/leave":
				browserSession.leaveCurrentRoom();
				break;
			case "/api/v1/messages":
				browserSession.submitAuthorizedRoomMessage(fields.getOrDefault("text", ""),
						fields.getOrDefault("requestId", ""), fields.getOrDefault("roomId", ""));
				break;
			case "/api/v1/load/slow-reader-probe":
				// Outside load mode the probe answers exactly like an unknown endpoint.
				if (!configuration.mode.equals("load")) {
					throw new BridgeException(404, "Endpoint not found.");
				}
				browserSession.simulateLocalSlowReaderBurst(fields.getOrDefault("roomId", ""));
				break;
			case "/api/v1/logout":
				// Logout closes the session and sends an empty cookie with Max-Age=0. It replies
				// 200 with its own body, not the shared 202 state.
				sessions.closeBrowserSession(browserSession);
				BridgeLogging.LOG.info("event=logout request=" + requestId);
				exchange.getResponseHeaders().set("Set-Cookie", createSessionCookie("", true));
				sendJsonResponse(exchange, 200, Json.createObject("signedOut", true));
				return;
			default:
				throw new BridgeException(404, "Endpoint not found.");
			}
			// Accepted commands are logged, except messages.
			if (!"/api/v1/messages".equals(path)) {
				BridgeLogging.LOG.info("event=command-accepted request=" + requestId + " operation=" + path);
			}
			// A client can send X-ITS-Response: session to get the smaller access state instead of
			// the full browser state.
			sendJsonResponse(exchange, 202, "session".equals(exchange.getRequestHeaders().getFirst("X-ITS-Response"))
					? browserSession.createClientAccessState()
					: createBrowserStateResponse(browserSession));
		} catch (final BridgeException e) {
			// Rejections are counted per status, for example "http.rejected.403".
			sessions.getMeasurements().increment("http.rejected." + e.status);
			BridgeLogging.LOG.warning("event=request-rejected request=" + requestId + " status=" + e.status);
			sendJsonResponse(exchange, e.status, Json.createObject("error", e.getMessage(), "requestId", requestId));
		} catch (final Exception e) {
			sessions.getMeasurements().increment("http.failed");
			// Only the exception's class name is logged, and the client gets a fixed message with
			// the request id.
			BridgeLogging.LOG.severe("event=request-failed request=" + requestId + " failure=" + e.getClass().getSimpleName());
			sendJsonResponse(exchange, 500,
					Json.createObject("error", "The request could not be completed. Refresh connection status before retrying.",
							"requestId", requestId));
		} finally {
			sessions.getMeasurements().observe("http.work", System.nanoTime() - startNanos);
			exchange.close();
		}
	}

	/**
	 * Gives 401 when no identity is signed in, and 403 when the identity is not permitted as
	 * administrator.
	 */
	private void requireAdministrator(final BrowserSession session) {
		if (session.getAuthenticatedIdentity() == null) {
			throw new BridgeException(401, "Sign in before opening administration.");
		}
		if (!adminAccess.permits(session.getAuthenticatedIdentity())) {
			throw new BridgeException(403, "Administrator access required.");
		}
	}

	/**
	 * Serves both /metrics and the performance monitor. heapMaxBytes is -1 when the JVM defines no
	 * heap maximum.
	 */
	private Map<String, Object> createMetricsSnapshot() {
		final java.lang.management.MemoryUsage heap = java.lang.management.ManagementFactory.getMemoryMXBean()
				.getHeapMemoryUsage();
		final Map<String, Object> metrics = Json.createObject(
				"sessions", sessions.getActiveSessionCount(), "closingSessions", sessions.getClosingSessionCount(),
				"eventStreams", eventStreams.getStreamCount(), "activeOperations",
				sessions.getActiveOperationCount(), "queuedOperations", sessions.getQueuedOperationCount(),
				"queuedCleanup", sessions.getQueuedCleanupCount(), "operationPools",
				sessions.getOperationPoolMetrics(), "eventEncoding", eventStreams.getEncodingMetrics(),
				"networkTransport", "netty-nio", "connections", server.getConnectionCount(),
				"queuedHttpRequests", server.getQueuedRequestCount(), "rejectedHttpRequests",
				server.getRejectedRequestCount(), "eventBytes", eventStreams.getBytesWritten(), "eventFrames",
				eventStreams.getFrameCount(), "slowClientDisconnects", eventStreams.getSlowClientDisconnects(),
				"longestEventPumpMillis", eventStreams.getLongestPumpMillis(), "jvmThreads",
				java.lang.management.ManagementFactory.getThreadMXBean().getThreadCount(), "processCpuNanos",
				((com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory
						.getOperatingSystemMXBean()).getProcessCpuTime(),
				"heapUsedBytes", heap.getUsed(), "heapCommittedBytes", heap.getCommitted(),
				"heapMaxBytes", heap.getMax(), "externalConnectorsEnabled", configuration.mode.equals("sametime"),
				"sessionLimit", configuration.maxSessions);
		metrics.put("operations", sessions.getMeasurements().snapshot());
		metrics.put("directoryHttp", sessions.getDirectoryMeasurements());
		metrics.put("directorySource", sessions.getDirectorySourceName());
		metrics.put("sourceCommit", BridgeConfiguration.BUILD_SOURCE.getProperty("sourceCommit", "unknown"));
		// When the property is absent, sourceDirty is reported as true, so an unknown build never
		// reads as clean.
		metrics.put("sourceDirty", Boolean.parseBoolean(BridgeConfiguration.BUILD_SOURCE.getProperty("sourceDirty", "true")));
		// Both synthetic counts are reported as 0 outside load mode.
		metrics.put("syntheticSeedMessages", configuration.mode.equals("load") ? configuration.syntheticSeedMessages : 0);
		metrics.put("syntheticRoomCount", configuration.mode.equals("load") ? configuration.syntheticRoomCount : 0);
		return metrics;
	}

	/**
	 * Every cookie with the bridge's name is looked up, and the last one wins, even when its
	 * lookup finds nothing. For example, "ITSBRIDGE_8080=a; ITSBRIDGE_8080=b" looks up only b. A
	 * new session's cookie is added to the response before it is returned.
	 */
	private BrowserSession resolveBrowserSession(final HttpExchange exchange, boolean createIfMissing) {
		BrowserSession found = null;
		final String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookieHeader != null) {
			for (String cookie : cookieHeader.split(";")) {
				final String[] parts = cookie.trim().split("=", 2);
				if (parts.length == 2 && parts[0].equals(cookieName)) {
					found = sessions.findBrowserSession(parts[1]);
				}
			}
		}
		if (found == null && createIfMissing) {
			found = sessions.createBrowserSession();
			exchange.getResponseHeaders().add("Set-Cookie", createSessionCookie(found.id, false));
		}
		if (found == null) {
			throw new BridgeException(401, "Your browser session ended. Reload to sign in again.");
		}
		return found;
	}

	/**
	 * The cookie is always HttpOnly and SameSite=Strict. Setting expire adds Max-Age=0, which
	 * makes the browser drop it.
	 */
	private String createSessionCookie(final String id, final boolean expire) {
		return cookieName + "=" + id + "; Path=/; HttpOnly; SameSite=Strict"
				+ (configuration.secureCookies ? "; Secure" : "") + (expire ? "; Max-Age=0" : "");
	}

	/**
	 * Starts from the session's own snapshot and adds bridge-wide fields. This same method builds
	 * polled state, command replies and, through eventStreams, pushed events.
	 */
	private Map<String, Object> createBrowserStateResponse(final BrowserSession session) {
		final Map<String, Object> state = session.createStateSnapshot();
		state.put("mode", configuration.mode);
		state.put("clientHttpRooms", session.usesHttpRoomDirectory());
		state.put("commandAcknowledgements", true);
		if (session.usesHttpRoomDirectory()) {
			// Sessions with an HTTP room directory get an empty room list here and load rooms from
			// /api/v1/rooms instead.
			state.put("rooms", Collections.emptyList());
		}
		state.put("dominoSignInEnabled", dominoHandoff.isEnabled());
		if (dominoHandoff.isEnabled()) {
			state.put("dominoSignInPath", configuration.values.getProperty("domino.handoff.loginPath"));
		}
		state.put("version", BridgeConfiguration.VERSION);
		state.put("administrator", adminAccess.permits(session.getAuthenticatedIdentity()));
		state.put("directorySource", sessions.getDirectorySourceName());
		state.put("sessionLimit", configuration.maxSessions);
		state.put("roomContentEnabled", session.isRoomContentEnabled());
		state.put("roomContentAvailable", session.isRoomContentPolicyKnown());
		final Object activeRoom = state.get("room");
		String contentUrl = "";
		// A content URL is given only when room content is enabled, the room is a map,
		// activeRoomAuthorized is TRUE and the phase is IN_ROOM. In every other case the field is
		// an empty string.
		if (session.isRoomContentEnabled() && activeRoom instanceof Map && Boolean.TRUE
				.equals(state.get("activeRoomAuthorized")) && "IN_ROOM".equals(state.get("roomPhase"))) {
			final Object roomId = ((Map) activeRoom).get("id");
			if (roomId instanceof String) {
				contentUrl = roomContentSettings.urlForRoom((String) roomId);
			}
		}
		state.put("roomContentUrl", contentUrl);
		return state;
	}

	private void streamBrowserStateChanges(final HttpExchange exchange, final BrowserSession session) {
		// The headers are set before the stream is opened. "X-Accel-Buffering: no" asks a
		// buffering proxy such as nginx to pass events through at once.
		applyResponseSecurityHeaders(exchange);
		exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
		exchange.getResponseHeaders().set("X-Accel-Buffering", "no");
		// The cast needs the listener to deliver a BufferedHttpExchange, and fails with
		// ClassCastException for any other exchange.
		eventStreams.open((BufferedHttpExchange) exchange, session);
	}

	private void serveBrowserAsset(final HttpExchange exchange, final String path) throws IOException {
		// "/" maps to "web/index.html" and "/admin.html" to "web/admin.html". Any file absent from
		// the classpath gives 404.
		final String name = path.equals("/") ? "index.html" : path.substring(1);
		try (InputStream in = BridgeHttpServer.class.getResourceAsStream("/web/" + name)) {
			if (in == null) {
				throw new BridgeException(404, "Asset not found.");
			}
			// The content type is chosen by extension, and HTML is the default. Assets over 128
			// KiB give 413.
			final String contentType = path.endsWith(".js") ? "text/javascript"
					: path.endsWith(".css") ? "text/css" : path.endsWith(".svg") ? "image/svg+xml" : "text/html";
			sendTextResponse(exchange, 200, contentType, readBoundedUtf8(in, 128 * 1024));
		}
	}

	/**
	 * The size is checked before each chunk is kept. With a 16384 limit, a buffer of 15360 bytes
	 * and a 2048-byte read give 17408, which is over the limit, so 413; exactly 16384 bytes is
	 * accepted. Invalid UTF-8 becomes replacement characters.
	 */
	public static String readBoundedUtf8(final InputStream in, final int maximumBytes) throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final byte[] chunk = new byte[2048];
		int read;
		while ((read = in.read(chunk)) != -1) {
			if (buffer.size() + read > maximumBytes) {
				throw new BridgeException(413, "Request too large.");
			}
			buffer.write(chunk, 0, read);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * An empty body gives an empty map. Splitting with -1 keeps trailing empty pairs, so "a=1&"
	 * fails on its empty pair, and "a" with no "=" fails too. A repeated key such as "a=1&a=2"
	 * gives 400, while "a=" yields an empty value. A bad percent escape makes URLDecoder throw
	 * IllegalArgumentException, which becomes 400, and "+" decodes to a space.
	 */
	public static Map<String, String> decodeFormFields(final String body)
			throws UnsupportedEncodingException {
		final Map<String, String> fields = new HashMap<String, String>();
		if (body.isEmpty()) {
			return fields;
		}
		try {
			for (String pair : body.split("&", -1)) {
				final String[] parts = pair.split("=", 2);
				if (parts.length != 2 || fields.put(URLDecoder.decode(parts[0], "UTF-8"),
						URLDecoder.decode(parts[1], "UTF-8")) != null) {
					throw new BridgeException(400, "Ambiguous form input.");
				}
			}
		} catch (final IllegalArgumentException e) {
			throw new BridgeException(400, "Invalid form encoding.");
		}
		return fields;
	}

	private void sendJsonResponse(final HttpExchange exchange, final int statusCode, final Object body)
			throws IOException {
		sendTextResponse(exchange, statusCode, "application/json", Json.serialize(body));
	}

	/**
	 * These headers go on every text, JSON and event-stream response, but not on the bodiless
	 * admin redirect.
	 */
	private void applyResponseSecurityHeaders(final HttpExchange exchange) {
		final com.sun.net.httpserver.Headers headers = exchange.getResponseHeaders();
		headers.set("Cache-Control", "no-store");
		headers.set("X-Content-Type-Options", "nosniff");
		headers.set("Referrer-Policy", "same-origin");
		headers.set("Content-Security-Policy",
				"default-src 'self'; frame-src 'self'; frame-ancestors 'none'; base-uri 'none'; form-action 'self'");
	}

	/**
	 * The length is sent as the exact UTF-8 byte count, so multi-byte characters are counted
	 * correctly.
	 */
	private void sendTextResponse(final HttpExchange exchange, final int statusCode, final String contentType,
			final String body) throws IOException {
		applyResponseSecurityHeaders(exchange);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(statusCode, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	@Override
	public void close() {
		performance.close();
		eventStreams.close();
		server.close();
	}
}
