/*
 * Asks a loopback Domino agent which rooms a signed-in user may see or enter. It keeps the
 * verified answers for each browser session and answers room checks from that cache for up to 30
 * seconds. The configured instance only validates the endpoint. It owns the state shared by every
 * session view made through forBrowserSession: an 8-request semaphore, measurements, reachability
 * and the last failure. A session view binds to the first identity that passes requireOpen.
 * refresh and verifyOperation fill its cache, and both go through request and parse.
 * invalidatePolicy on failure and releaseBrowserSession on sign-out empty it. Cache writes happen
 * under the instance lock and replace the whole volatile rooms map, so a reader sees either the
 * old map or the new one.
 */
package com.rentavo.its.bridge.directory;

import com.rentavo.its.bridge.config.BridgeConfiguration;
import com.rentavo.its.bridge.config.BridgeLogging;
import com.rentavo.its.bridge.config.RoomContentSettings;
import com.rentavo.its.bridge.http.BridgeException;
import com.rentavo.its.bridge.security.DominoLoopbackHttp;
import com.rentavo.its.bridge.security.DominoSessionTokenExchange;
import com.rentavo.its.bridge.security.UserIdentity;
import com.rentavo.its.bridge.service.OperationalMeasurements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public final class HttpRoomDirectory implements RoomDirectory {
  private final URI endpoint;
  private final String replica;
  private final String origin;
  private final Shared shared;
  private final boolean session;
  /**
   * Upper-cased ids of rooms that passed verifyOperation; password rooms need an entry here. The
   * set is trimmed to catalog ids on refresh and loses ids on invalidation or membershipClosed.
   */
  private final Set<String> entryGrants = ConcurrentHashMap.newKeySet();
  /**
   * Verified rooms keyed by upper-case id. The map is unmodifiable and is replaced whole, never
   * changed in place.
   */
  private volatile Map<String, CheckedRoom> rooms = Collections.emptyMap();
  /**
   * Identity this session view is bound to. It is null until the first requireOpen and again after
   * releaseBrowserSession.
   */
  private volatile String subject;
  private volatile boolean closed;
  /**
   * Zero means there is no usable catalog; isReady and isBrowserRefreshDue measure their age from
   * this value.
   */
  private volatile long catalogCheckedAt;
  /**
   * Incremented on every cache change or invalidation so callers can notice policy changes through
   * getPolicyRevision.
   */
  private volatile long policyRevision;
  private volatile boolean contentPolicyEnabled;
  private volatile long contentPolicyCheckedAt;
  private volatile boolean contentPolicyKnown;
  /**
   * Lifetime shared by cached rooms, catalog readiness and the cached content policy.
   */
  private static final long MAX_AGE_MILLIS = 30_000L;

  private static final class Shared {
    /**
     * Caps outbound calls at 8 across all session views. Callers use tryAcquire, so a ninth call
     * fails at once instead of waiting.
     */
    final Semaphore requests = new Semaphore(8);
    final OperationalMeasurements measurements = new OperationalMeasurements();
    /**
     * Set true on any HTTP status and false on connection or protocol failure. It is what the
     * configured instance reports from isReady.
     */
    volatile boolean reachable = true;
    volatile Map<String, Object> lastFailure = Collections.emptyMap();
    volatile String lastVerifiedAt = "";
    final AtomicInteger active = new AtomicInteger();
    final AtomicInteger peakActive = new AtomicInteger();
  }
  private static final class CheckedRoom {
    final RoomDefinition room;
    /**
     * Time the record was parsed; fresh compares it against MAX_AGE_MILLIS.
     */
    final long checkedAt;
    CheckedRoom(RoomDefinition room, long checkedAt) { this.room = room; this.checkedAt = checkedAt; }
  }

  public HttpRoomDirectory(BridgeConfiguration configuration) throws IOException {
    endpoint = URI.create(configuration.values.getProperty("directory.http.url", ""));
    String expectedPath = "/" + configuration.values.getProperty("domino.database", "") + "/ITS2026Rooms";
    if (!"http".equals(endpoint.getScheme()) || !"127.0.0.1".equals(endpoint.getHost())
        || !(endpoint.getPort() == -1 || endpoint.getPort() == 80) || !expectedPath.equals(endpoint.getPath())
        || endpoint.getRawQuery() != null || endpoint.getRawFragment() != null
        || endpoint.getRawUserInfo() != null) {
      throw new IOException("HTTP room authority must be the configured fixed loopback Domino agent");
    }
    replica = configuration.values.getProperty("domino.expectedReplicaId", "");
    if (!replica.matches("[a-fA-F0-9]{16}")) {
      throw new IOException("HTTP room authority requires a replica guard");
    }
    origin = configuration.getBrowserOrigin();
    shared = new Shared();
    // A non-session instance can never pass requireOpen, so it cannot fetch or serve room
    // decisions itself.
    session = false;
  }

  /**
   * The view shares the endpoint, replica, origin and Shared counters with its parent but starts
   * with an empty, unbound cache.
   */
  private HttpRoomDirectory(HttpRoomDirectory directory) {
    endpoint = directory.endpoint;
    replica = directory.replica;
    origin = directory.origin;
    shared = directory.shared;
    session = true;
  }

  @Override public RoomDirectory forBrowserSession() { return new HttpRoomDirectory(this); }

  @Override public String getSourceName() { return "domino-user-http"; }
  /**
   * Builds on the shared snapshot and reports the four failure counters as 0 when they were never
   * incremented.
   */
  public Map<String, Object> measurements() {
    Map<String, Object> value = shared.measurements.snapshot();
    @SuppressWarnings("unchecked") Map<String, Object> counters = (Map<String, Object>) value.get("counters");
    for (String counter : Arrays.asList("http.failure", "http.authorizationRejected", "http.passwordRejected", "http.admissionRejected")) {
      counters.putIfAbsent(counter, Long.valueOf(0));
    }
    value.put("activeRequests", Integer.valueOf(shared.active.get()));
    value.put("peakActiveRequests", Integer.valueOf(shared.peakActive.get()));
    value.put("requestLimit", Integer.valueOf(8));
    value.put("reachable", Boolean.valueOf(shared.reachable));
    // Takes the database between the leading slash and the last slash, so "/x.nsf/ITS2026Rooms"
    // gives "x.nsf".
    value.put("expectedDatabase", endpoint.getPath().substring(1, endpoint.getPath().lastIndexOf('/')));
    value.put("expectedReplicaId", replica);
    value.put("authorityAgent", "ITS2026Rooms");
    value.put("lastFailure", shared.lastFailure);
    value.put("lastVerifiedAt", shared.lastVerifiedAt);
    return value;
  }
  /**
   * An unbound session counts as ready. A bound one is ready only while open and within 30 s of
   * its catalog: a catalog fetched at t=0 is ready until t=29999 ms.
   */
  @Override public boolean isReady() {
    if (!session) return shared.reachable;
    if (subject == null) return true;
    return !closed && catalogCheckedAt != 0 && System.currentTimeMillis() - catalogCheckedAt < MAX_AGE_MILLIS;
  }

  private boolean fresh(CheckedRoom room) {
    return System.currentTimeMillis() - room.checkedAt < MAX_AGE_MILLIS;
  }

  /**
   * The catalog is fetched before the content policy and only then swapped in. The requireOpen
   * check under the lock discards the result if the session was released or rebound during the
   * network calls.
   */
  public void refresh(char[] sessionToken, UserIdentity identity) throws Exception {
    Map<String, CheckedRoom> parsed = request(sessionToken, identity, "catalog", null, null);
    refreshContentPolicy(sessionToken, identity);
    synchronized (this) {
      requireOpen(identity);
      rooms = Collections.unmodifiableMap(parsed);
      catalogCheckedAt = System.currentTimeMillis(); policyRevision++;
      // Drops entry grants for rooms the new catalog no longer lists.
      entryGrants.retainAll(parsed.keySet());
    }
  }

  /**
   * Reads the global content option at most once every 20 s and never throws on network or parse
   * failure; any failure leaves the policy stored as unknown and disabled.
   */
  private void refreshContentPolicy(char[] sessionToken, UserIdentity identity) {
    if (System.currentTimeMillis() - contentPolicyCheckedAt < 20_000L) return;
    boolean enabled = false;
    boolean known = false;
    // When no permit is free, the policy becomes unknown without updating the timestamp, so the
    // next call tries again.
    if (!shared.requests.tryAcquire()) {
      contentPolicyKnown = false;
      contentPolicyEnabled = false;
      return;
    }
    HttpURLConnection connection = null;
    try {
      String path = endpoint.getPath();
      // Database prefix before the agent name, e.g. "/x.nsf" from "/x.nsf/ITS2026Rooms".
      String database = path.substring(0, path.lastIndexOf('/'));
      connection = DominoLoopbackHttp.open(new URI("http", null, "127.0.0.1", -1, database + "/XMLGlobalConfig.xml",
          "ReadForm", null), origin);
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(3_000);
      connection.setReadTimeout(5_000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Cookie", "DomAuthSessId=" + new String(sessionToken));
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) throw new IOException("ITS content policy is unavailable");
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] chunk = new byte[4096];
        int read;
        while ((read = input.read(chunk)) != -1) {
          // Caps the policy document at 256 KiB.
          if (buffer.size() + read > 256 * 1024) throw new IOException("ITS content policy size limit");
          buffer.write(chunk, 0, read);
        }
      }
      enabled = RoomContentSettings.readGlobalOption(new ByteArrayInputStream(buffer.toByteArray()));
      // Known is set only after the option was read without error.
      known = true;
    } catch (Exception exception) {
      shared.measurements.increment("http.contentPolicy.failure");
    } finally {
      if (connection != null) connection.disconnect();
      shared.requests.release();
    }
    // A failed read also stores a fresh timestamp, so the next attempt waits another 20 s.
    synchronized (this) {
      requireOpen(identity);
      contentPolicyEnabled = enabled;
      contentPolicyKnown = known;
      contentPolicyCheckedAt = System.currentTimeMillis();
    }
  }

  /**
   * An option that is not known, or is stale, always counts as disabled.
   */
  public boolean isRoomContentEnabled() { return isRoomContentPolicyKnown() && contentPolicyEnabled; }

  public boolean isRoomContentPolicyKnown() {
    // Requires an open session bound to a user, a ready catalog and a policy read less than 30 s
    // ago.
    return session && !closed && subject != null && isReady() && contentPolicyKnown
        && System.currentTimeMillis() - contentPolicyCheckedAt < MAX_AGE_MILLIS;
  }

  /**
   * Asks the agent about one room: "authorize" when joining, "check" otherwise. The verified
   * answer is merged into the cache and recorded as an entry grant.
   */
  public void verifyOperation(char[] sessionToken, UserIdentity identity, String roomId, char[] password,
      boolean join) throws Exception {
    // A room id must be 32 hex characters; anything else is refused with 403 before any network
    // call.
    if (roomId == null || !roomId.matches("[a-fA-F0-9]{32}")) {
      throw new BridgeException(403, "This room is not available to your account.");
    }
    Map<String, CheckedRoom> parsed = request(sessionToken, identity, join ? "authorize" : "check", roomId, password);
    // Only a response listing exactly the requested room, in upper case, is accepted.
    if (parsed.size() != 1 || !parsed.containsKey(roomId.toUpperCase(Locale.ROOT))) {
      throw new IOException("HTTP room decision did not match the requested room");
    }
    synchronized (this) {
      requireOpen(identity);
      // Copy-on-write, so concurrent readers of rooms never see a half-updated map.
      Map<String, CheckedRoom> next = new LinkedHashMap<String, CheckedRoom>(rooms);
      next.putAll(parsed);
      rooms = Collections.unmodifiableMap(next);
      policyRevision++;
      entryGrants.add(roomId.toUpperCase(Locale.ROOT));
    }
  }

  /**
   * Rejects the configured instance, a closed session, a null identity or a different identity
   * (compared case-insensitively) with 401. The first successful call binds subject.
   */
  private synchronized void requireOpen(UserIdentity identity) {
    if (!session || closed || identity == null || (subject != null && !subject.equalsIgnoreCase(identity.id))) {
      throw new BridgeException(401, "Sign in to Team Sessions again.");
    }
    subject = identity.id;
  }

  /**
   * Sends one authenticated call to the agent and returns the parsed rooms. Any failure except a
   * password rejection also invalidates the matching cached decision.
   */
  private Map<String, CheckedRoom> request(char[] sessionToken, UserIdentity identity, String action, String roomId, char[] password)
      throws Exception {
    requireOpen(identity);
    // Admission is non-blocking; a full semaphore gives 503 and drops the cached decision this
    // call would have renewed.
    if (!shared.requests.tryAcquire()) {
      shared.measurements.increment("http.admissionRejected");
      invalidatePolicy(action, roomId);
      throw new BridgeException(503, "Room authorization is busy. Please retry.");
    }
    int active = shared.active.incrementAndGet();
    shared.peakActive.accumulateAndGet(active, Math::max);
    // failureCode moves forward as steps succeed, so the catch block can report how far the call
    // got.
    HttpURLConnection connection = null; String failureCode = "AUTHORITY_CONNECTION_FAILED"; int authorityStatus = 0; long started = System.nanoTime();
    shared.measurements.increment("http." + action + ".started");
    try {
      // The nonce must come back in the response, binding it to this request.
      String nonce = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
      connection = DominoLoopbackHttp.open(URI.create(endpoint.toString()
          + "?OpenAgent&Action=" + action + "&Nonce=" + nonce), origin);
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(3_000);
      connection.setReadTimeout(5_000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Cookie", "DomAuthSessId=" + new String(sessionToken));
      connection.setRequestProperty("Accept", "text/plain");
      // Room checks are POSTed with an Origin header and a form body; catalog calls use the
      // default GET.
      if (roomId != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Origin", origin);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // A null password is sent as an empty value. The body array is zero-filled once written,
        // even if the write fails.
        byte[] body = ("Room=" + URLEncoder.encode(roomId, "UTF-8") + "&Password="
            + URLEncoder.encode(password == null ? "" : new String(password), "UTF-8")).getBytes(StandardCharsets.UTF_8);
        try (OutputStream output = connection.getOutputStream()) { output.write(body); }
        finally { Arrays.fill(body, (byte) 0); }
      }
      // Any HTTP status proves the server answered, so reachability is restored before the status
      // is judged.
      int status = connection.getResponseCode(); authorityStatus = status; shared.reachable = true;
      // A password rejection keeps the cached decision: the catch block skips invalidation for
      // 409.
      if (status == 409) { shared.measurements.increment("http.passwordRejected"); throw new BridgeException(409, "Room password required or incorrect."); }
      if (status >= 500) { failureCode = "AUTHORITY_HTTP_UNAVAILABLE"; throw new IOException("Room authority unavailable"); }
      if (status != HttpURLConnection.HTTP_OK) {
        shared.measurements.increment("http.authorizationRejected");
        // Redirects are not followed, so a 302 arrives here and becomes 401 like a real 401. Every
        // other non-200, non-5xx status becomes 403.
        throw new BridgeException(status == 401 || status == 302 ? 401 : 403, "This room or Domino session is not available.");
      }
      String type = connection.getContentType();
      // The content type must start with text/plain, ignoring case; for example "text/plain;
      // charset=UTF-8" passes.
      if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("text/plain")) {
        failureCode = "AUTHORITY_UNEXPECTED_PAGE";
        throw new IOException("Room authority did not return the required protocol");
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] chunk = new byte[4096]; int read;
        while ((read = input.read(chunk)) != -1) {
          // Caps the agent response at 1 MiB.
          if (output.size() + read > 1024 * 1024) throw new IOException("Room authority response size limit");
          output.write(chunk, 0, read);
        }
      }
      // Set before parsing so any parse error is reported as an incompatible response.
      failureCode = "AUTHORITY_INVALID_PROTOCOL";
      Map<String, CheckedRoom> parsed = parse(new String(output.toByteArray(), StandardCharsets.UTF_8), nonce, replica, identity);
      shared.measurements.increment("http." + action + ".succeeded"); shared.lastVerifiedAt = Instant.now().toString(); return parsed;
    } catch (BridgeException rejected) {
      if (rejected.status != 409) invalidatePolicy(action, roomId);
      throw rejected;
    } catch (Exception failure) {
      invalidatePolicy(action, roomId);
      shared.reachable = false; shared.measurements.increment("http.failure");
      if (failure instanceof SocketTimeoutException) failureCode = "AUTHORITY_TIMEOUT";
      String errorReference = recordAuthorityFailure(action, failureCode, authorityStatus);
      String message = "The room authorization service could not be reached or completed.";
      if (failureCode.equals("AUTHORITY_UNEXPECTED_PAGE")) message = "Room authorization returned an unexpected page.";
      else if (failureCode.equals("AUTHORITY_INVALID_PROTOCOL")) message = "Room authorization returned an incompatible response.";
      throw new BridgeException(503, message
          + " Sign out and sign in once. If this continues, ask your administrator to check the configured NSF and its authorization agent. Reference: " + errorReference + ".");
    } finally {
      if (connection != null) connection.disconnect();
      // Runs on every path, so the permit and active count are always returned and the duration is
      // always recorded, in nanoseconds.
      shared.measurements.observe("http." + action + ".work", System.nanoTime() - started);
      shared.active.decrementAndGet(); shared.requests.release();
    }
  }

  /**
   * Stores the failure as the shared lastFailure seen by every view, logs it and returns a random
   * reference for the user message.
   */
  private String recordAuthorityFailure(String action, String code, int status) {
    String reference = UUID.randomUUID().toString();
    Map<String, Object> value = new LinkedHashMap<String, Object>();
    value.put("reference", reference);
    value.put("code", code);
    value.put("action", action);
    value.put("at", Instant.now().toString());
    value.put("httpStatus", Integer.valueOf(status));
    value.put("nextStep", "Check Domino HTTP availability, the configured NSF and replica, and the compiled ITS2026Rooms authorization dispatcher. HTML may be a login page or an older NSF design; verify a fresh authenticated session.");
    shared.lastFailure = Collections.unmodifiableMap(value);
    BridgeLogging.LOG.warning("event=room-authority-failed reference=" + reference + " code=" + code
        + " action=" + action + " httpStatus=" + status);
    return reference;
  }

  /**
   * A failed catalog call, or one without a room id, clears the whole cache. Zeroing
   * catalogCheckedAt also makes isReady false. Otherwise only that room and its grant are dropped.
   */
  private synchronized void invalidatePolicy(String action, String roomId) {
    policyRevision++;
    if (action.equals("catalog") || roomId == null) {
      rooms = Collections.emptyMap();
      catalogCheckedAt = 0;
      entryGrants.clear();
      return;
    }
    String normalized = roomId.toUpperCase(Locale.ROOT);
    Map<String, CheckedRoom> next = new LinkedHashMap<String, CheckedRoom>(rooms);
    next.remove(normalized);
    rooms = Collections.unmodifiableMap(next);
    entryGrants.remove(normalized);
  }

  static Map<String, CheckedRoom> parse(String text, String expectedNonce, String expectedReplica,
      UserIdentity identity) throws Exception {
    // Trimming stops a trailing newline from adding an empty last line, while the -1 limit keeps
    // inner empty lines, which then fail the record check.
    String[] lines = text.replace("\r\n", "\n").trim().split("\n", -1);
    if (lines.length < 6 || !lines[0].equals("ITS-ROOMS-1") || !lines[1].equals(expectedNonce)
        || !lines[2].equalsIgnoreCase(expectedReplica)) {
      throw new IOException("Room response binding mismatch");
    }
    if (!DominoSessionTokenExchange.convertVerifiedDominoName(URLDecoder.decode(lines[3], "UTF-8")).equalsIgnoreCase(identity.id)) {
      throw new IOException("Room response identity mismatch");
    }
    String[] end = lines[lines.length - 1].split("\t", -1);
    if (end.length != 2 || !end[0].equals("END") || !end[1].equals(Integer.toString(lines.length - 6))
        || lines.length - 6 > 5_000) {
      throw new IOException("Incomplete room response");
    }
    Map<String, CheckedRoom> checked = new LinkedHashMap<String, CheckedRoom>();
    for (int index = 5; index < lines.length - 1; index++) {
      String[] fields = lines[index].split("\t", -1);
      // Each record has six tab-separated fields: an upper-case 32-hex id, name, password flag 0
      // or 1, category, description, and a type that must be "10000".
      if (fields.length != 6 || !fields[0].matches("[A-F0-9]{32}")
          || (!fields[2].equals("0") && !fields[2].equals("1")) || !fields[5].equals("10000")) {
        throw new IOException("Invalid room record");
      }
      String name = URLDecoder.decode(fields[1], "UTF-8");
      String category = URLDecoder.decode(fields[3], "UTF-8");
      String description = URLDecoder.decode(fields[4], "UTF-8");
      if (name.isEmpty() || name.length() > 256 || category.length() > 256 || description.length() > 4_096) {
        throw new IOException("Invalid room metadata");
      }
      // Each room admits only the requesting identity; password rooms are marked so
      // requireRoomEntryAccess can demand a grant.
      RoomDefinition room = new RoomDefinition(fields[0], name, category, description, 10_000,
          Collections.singleton(identity.id), fields[2].equals("1"));
      // A repeated id rejects the whole response rather than keeping one copy.
      if (checked.put(room.id, new CheckedRoom(room, System.currentTimeMillis())) != null) {
        throw new IOException("Duplicate room record");
      }
    }
    return checked;
  }

  /**
   * Returns nothing unless the identity is the bound subject of an open session, and leaves out
   * rooms checked 30 s or more ago.
   */
  @Override public List<RoomDefinition> findAccessibleRooms(UserIdentity identity) {
    if (identity == null || closed || subject == null || !subject.equalsIgnoreCase(identity.id)) return Collections.emptyList();
    List<RoomDefinition> definitions = new ArrayList<RoomDefinition>();
    for (CheckedRoom room : rooms.values()) if (fresh(room)) definitions.add(room.room);
    return definitions;
  }
  /**
   * Keys are upper-case ids, so callers must pass the id in that form. Every call is counted,
   * whether it succeeds or not.
   */
  @Override public RoomDefinition requireRoomAccess(UserIdentity identity, String roomId) {
    shared.measurements.increment("cache.authorizationCheck");
    CheckedRoom checked = roomId == null ? null : rooms.get(roomId);
    if (identity != null && !closed && subject != null && subject.equalsIgnoreCase(identity.id)
        && checked != null && fresh(checked)) return checked.room;
    throw new BridgeException(403, "This room is not available to your account.");
  }
  public long getPolicyRevision() { return policyRevision; }
  public boolean isBrowserRefreshDue() {
    // Due 8 s after the last catalog, well before the 30 s expiry; a catalogCheckedAt of 0 makes
    // it due at once.
    return session && !closed && subject != null && System.currentTimeMillis() - catalogCheckedAt >= 8_000L;
  }
  /**
   * Password rooms also need a grant from verifyOperation, otherwise 409 asks for the password.
   */
  @Override public RoomDefinition requireRoomEntryAccess(UserIdentity identity, String roomId) {
    RoomDefinition room = requireRoomAccess(identity, roomId);
    if (room.requiresPassword && !entryGrants.contains(roomId)) {
      throw new BridgeException(409, "Room password required or incorrect.");
    }
    return room;
  }
  /**
   * After leaving, re-entering a password room needs a new verifyOperation.
   */
  @Override public void membershipClosed(String roomId) { entryGrants.remove(roomId); }
  /**
   * Closing is permanent: requireOpen then refuses every call, so results of calls still in flight
   * are discarded.
   */
  @Override public synchronized void releaseBrowserSession() {
    closed = true; policyRevision++; catalogCheckedAt = 0; subject = null; rooms = Collections.emptyMap(); entryGrants.clear();
  }
}
