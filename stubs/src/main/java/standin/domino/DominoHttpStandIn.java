/*
 * Stand-in for the Domino HTTP server the bridge talks to on 127.0.0.1:80: the names.nsf?Login
 * form login (DomAuthSessId session cookies, kept in memory), the ITS2026Rooms and
 * ITS2026BrowserRoomAccess agents and the XMLGlobalConfig.xml form of the data file's database.
 * Every request rereads the Domino data file (see DominoData). The Host header is ignored.
 * Usage: java -cp its-stubs.jar standin.domino.DominoHttpStandIn <domino-data.properties>
 */
package standin.domino;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers Domino-style HTTP requests on the loopback address from the data file, giving a session
 * cookie after a form login and serving two agents and one configuration form to signed-in users.
 * Unlike a real Domino server, it never ends a session: entries are only ever added to the session
 * map, so there is no idle timeout. A ?Logout request gets 404 here instead of signing the user
 * out, as does every other path or command outside the login, the two agents and the configuration
 * form.
 */
public final class DominoHttpStandIn {
  private static final String TEXT = "text/plain; charset=UTF-8";
  private static final String LOGIN_PAGE = "<!DOCTYPE html><title>Sign in</title><form method=post action=\"/names.nsf?Login\">"
      + "<input name=Username><input type=password name=Password><input type=hidden name=RedirectTo value=/>"
      + "<button>Sign in</button></form>\n";
  private final Path dataFile;
  /** Session token to the signed-in user's Notes canonical name. */
  private final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();

  private DominoHttpStandIn(Path dataFile) { this.dataFile = dataFile; }

  public static HttpServer start(Path dataFile) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
    server.createContext("/", new DominoHttpStandIn(dataFile)::handle);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 1) throw new IllegalArgumentException("Usage: DominoHttpStandIn <domino-data.properties>");
    start(Path.of(args[0]));
    System.out.println("Domino HTTP stand-in listening on http://127.0.0.1:80/");
  }

  private void handle(HttpExchange x) throws IOException {
    DominoData data;
    try {
      data = new DominoData(dataFile);
    } catch (IOException e) {
      send(x, 500, TEXT, "Domino data file unusable: " + e.getMessage() + "\n");
      return;
    }
    String path = x.getRequestURI().getPath();
    Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    String command = parse(x.getRequestURI().getRawQuery(), p);
    boolean post = x.getRequestMethod().equals("POST");
    if (post) parse(new String(x.getRequestBody().readNBytes(65_536), StandardCharsets.UTF_8), p);
    if (path.equalsIgnoreCase("/names.nsf") && command.equalsIgnoreCase("Login")) {
      login(x, data, post, p);
      return;
    }
    String prefix = "/" + data.database.toLowerCase(Locale.ROOT) + "/";
    String rest = path.toLowerCase(Locale.ROOT).startsWith(prefix) ? path.substring(prefix.length()) + "?" + command : "";
    boolean rooms = rest.equalsIgnoreCase("ITS2026Rooms?OpenAgent");
    boolean config = rest.equalsIgnoreCase("XMLGlobalConfig.xml?ReadForm");
    DominoData.User user = signedIn(x, data);
    if (!rooms && !config && !rest.equalsIgnoreCase("ITS2026BrowserRoomAccess?OpenAgent")) {
      send(x, 404, TEXT, "Not found\n");
    } else if (user == null) {
      x.getResponseHeaders().set("Location", "/names.nsf?Login");
      send(x, 302, TEXT, "");
    } else if (config) {
      send(x, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GlobalConfig>\n"
          + "  <ShowContentTab>" + (data.showContentTab ? 1 : 0) + "</ShowContentTab>\n</GlobalConfig>\n");
    } else {
      agent(x, data, user, rooms, post, p);
    }
  }

  private void login(HttpExchange x, DominoData data, boolean post, Map<String, String> form) throws IOException {
    DominoData.User user = post ? data.findUser(form.get("Username")) : null;
    if (user == null || !DominoData.samePassword(user.password, form.get("Password"))) {
      send(x, 200, "text/html; charset=UTF-8", LOGIN_PAGE);
      return;
    }
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    sessions.put(token, user.name);
    String target = form.getOrDefault("RedirectTo", "");
    x.getResponseHeaders().add("Set-Cookie", "DomAuthSessId=" + token + "; Path=/; HttpOnly");
    x.getResponseHeaders().set("Location", target.isBlank() || target.matches("(?s).*[\\r\\n].*") ? "/" : target);
    send(x, 302, TEXT, "");
  }

  /** The ITS2026Rooms (rooms true) and ITS2026BrowserRoomAccess agents. */
  private void agent(HttpExchange x, DominoData data, DominoData.User user, boolean rooms, boolean post,
      Map<String, String> p) throws IOException {
    String action = p.getOrDefault("Action", ""), nonce = p.getOrDefault("Nonce", "");
    boolean single = action.equals("check") || action.equals("authorize");
    if (!nonce.matches("[\\x21-\\x7E]{1,256}") || (single && !post)
        || !(rooms ? action.equals("catalog") || single : action.equals("identity"))) {
      send(x, 400, TEXT, "Bad request\n");
      return;
    }
    List<DominoData.Doc> result = new ArrayList<>();
    for (DominoData.Doc doc : data.docs.values()) {
      if (isRoom(doc) && (action.equals("catalog") || id(doc).equalsIgnoreCase(p.getOrDefault("Room", "").trim()))
          && maySee(doc, user)) result.add(doc);
    }
    String password = result.isEmpty() ? "" : result.get(0).text("txtChatPlacePassword");
    if (!action.equals("catalog") && result.size() != 1) { send(x, 403, TEXT, "Forbidden\n"); return; }
    if (action.equals("authorize") && !password.isEmpty()
        && !DominoData.samePassword(password, p.getOrDefault("Password", ""))) {
      send(x, 409, TEXT, "Room password required or incorrect\n");
      return;
    }
    StringBuilder body = new StringBuilder(rooms ? "ITS-ROOMS-1\n" : "ITS-DOMINO-IDENTITY-1\n")
        .append(nonce).append('\n').append(data.replicaId).append('\n').append(enc(user.name)).append('\n');
    if (!rooms) {
      body.append(enc(user.displayName)).append('\n').append(id(result.get(0))).append('\n');
    } else {
      body.append(action).append('\n');
      for (DominoData.Doc doc : result) {
        String category = doc.text("Categories").isEmpty() ? doc.text("SubCategoryTX") : doc.text("Categories");
        body.append(id(doc)).append('\t').append(enc(doc.text("txtChatPlaceDisplayName"))).append('\t')
            .append(doc.text("txtChatPlacePassword").isEmpty() ? 0 : 1).append('\t').append(enc(category))
            .append('\t').append(enc(doc.text("placeDescription"))).append("\t10000\n");
      }
      body.append("END\t").append(result.size()).append('\n');
    }
    send(x, 200, TEXT, body.toString());
  }

  /** A ChatPlace document with a 32-hex place id, a name and placeType empty or 10000. */
  private static boolean isRoom(DominoData.Doc doc) {
    return doc.text("Form").equalsIgnoreCase("ChatPlace") && id(doc).matches("[0-9A-F]{32}")
        && !doc.text("txtChatPlaceDisplayName").isEmpty() && doc.text("placeType").matches("(10000(\\.0*)?)?");
  }

  /** PlaceAccessList empty or naming the user, and, when Readers items hold names, one naming the user. */
  private static boolean maySee(DominoData.Doc doc, DominoData.User user) {
    List<String> access = DominoData.nonBlank(doc.values("PlaceAccessList")), readers = new ArrayList<>();
    for (String item : doc.readers) readers.addAll(DominoData.nonBlank(doc.values(item)));
    return (access.isEmpty() || access.stream().anyMatch(e -> DominoData.sameName(e, user.name)))
        && (readers.isEmpty() || readers.stream().anyMatch(e -> DominoData.sameName(e, user.name)));
  }

  private DominoData.User signedIn(HttpExchange x, DominoData data) {
    for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of())) {
      for (String cookie : header.split(";")) {
        String[] pair = cookie.trim().split("=", 2);
        String name = pair.length == 2 && pair[0].equals("DomAuthSessId") ? sessions.get(pair[1]) : null;
        for (DominoData.User user : data.users.values()) if (DominoData.sameName(user.name, name)) return user;
      }
    }
    return null;
  }

  /** Puts the name=value pairs into params and returns the first bare word (the Domino command). */
  private static String parse(String text, Map<String, String> params) {
    String command = "";
    for (String part : text == null ? new String[0] : text.split("&")) {
      String[] pair = part.split("=", 2);
      if (pair.length == 2) params.put(dec(pair[0]), dec(pair[1]));
      else if (command.isEmpty()) command = dec(part);
    }
    return command;
  }

  private static String id(DominoData.Doc doc) { return doc.text("UniqueChatPlaceID").toUpperCase(Locale.ROOT); }

  private static String enc(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

  private static String dec(String value) {
    try {
      return URLDecoder.decode(value, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return "";
    }
  }

  private static void send(HttpExchange x, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", type);
    x.getResponseHeaders().set("Cache-Control", "no-store");
    x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    x.close();
  }
}
