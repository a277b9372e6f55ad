/*
 * Stand-in data model for the Domino stand-ins: the one Domino data file (Java properties, UTF-8)
 * that both the Notes Java API stand-in (lotus.domino) and DominoHttpStandIn serve from. It is
 * reread whenever a session opens or a request arrives, so edits show at once. Keys (a value that
 * holds several entries separates them with '|'; each entry is trimmed):
 *   id.owner, id.password               the server ID's owner (Notes canonical name) and ID password
 *   database.path, database.replicaId   the one database and its replica id (16 hex digits)
 *   config.showContentTab               global "Show content tab" option, 0 or 1
 *   user.<login>.name                   directory user's Notes canonical name (CN=.../O=...)
 *   user.<login>.displayName            ... display name
 *   user.<login>.password               ... internet password
 *   doc.<UNID>.item.<ItemName>          one text item of the document with that UNID (32 hex)
 *   doc.<UNID>.readers                  the names of that document's items that are Readers items
 *   view.<ViewName>                     the view's documents, in order, as UNIDs
 * Any other key is an error, so typos surface instead of being ignored.
 */
package standin.domino;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class DominoData {
  public static final class User {
    public final String login;
    public String name, displayName, password;
    User(String login) { this.login = login; }
  }

  public static final class Doc {
    public final String unid;
    /** Item name (case ignored) to its values. */
    public final Map<String, List<String>> items = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final Set<String> readers = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    Doc(String unid) { this.unid = unid.toUpperCase(Locale.ROOT); }
    public List<String> values(String item) { return items.getOrDefault(item, List.of()); }
    public String text(String item) { List<String> v = values(item); return v.isEmpty() ? "" : v.get(0); }
  }

  public final String owner, ownerPassword, database, replicaId;
  public final boolean showContentTab;
  public final Map<String, User> users = new TreeMap<>();
  public final Map<String, Doc> docs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  public final Map<String, List<String>> views = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  /** Reads the file named by the system property domino.standin.data. */
  public static DominoData load() throws IOException {
    String file = System.getProperty("domino.standin.data", "");
    if (file.isBlank()) throw new IOException("System property domino.standin.data is not set");
    return new DominoData(Path.of(file));
  }

  public DominoData(Path file) throws IOException {
    Properties p = new Properties();
    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { p.load(reader); }
    owner = required(p, "id.owner");
    ownerPassword = required(p, "id.password");
    database = required(p, "database.path").replace('\\', '/');
    replicaId = required(p, "database.replicaId");
    String option = required(p, "config.showContentTab");
    if (!replicaId.matches("[0-9A-Fa-f]{16}") || !option.matches("[01]")) {
      throw new IOException("database.replicaId needs 16 hex digits, config.showContentTab 0 or 1");
    }
    showContentTab = option.equals("1");
    for (String key : p.stringPropertyNames()) {
      String value = p.getProperty(key).trim();
      int dot = key.lastIndexOf('.');
      if (key.startsWith("user.") && dot > 5) {
        User user = users.computeIfAbsent(key.substring(5, dot), User::new);
        switch (key.substring(dot + 1)) {
          case "name": user.name = value; break;
          case "displayName": user.displayName = value; break;
          case "password": user.password = value; break;
          default: throw new IOException("Unknown key " + key);
        }
      } else if (key.startsWith("doc.")) {
        String[] k = key.split("\\.", 4);
        if (k.length < 3 || !k[1].matches("[0-9A-Fa-f]{32}")) throw new IOException("Bad key " + key);
        Doc doc = docs.computeIfAbsent(k[1], Doc::new);
        if (k.length == 4 && k[2].equals("item") && !k[3].isEmpty()) doc.items.put(k[3], split(value));
        else if (k.length == 3 && k[2].equals("readers")) doc.readers.addAll(nonBlank(split(value)));
        else throw new IOException("Unknown key " + key);
      } else if (key.startsWith("view.") && key.length() > 5) {
        views.put(key.substring(5), nonBlank(split(value.toUpperCase(Locale.ROOT))));
      } else if (!List.of("id.owner", "id.password", "database.path", "database.replicaId",
          "config.showContentTab").contains(key)) {
        throw new IOException("Unknown key " + key);
      }
    }
    for (User u : users.values()) {
      if (u.name == null || !u.name.toUpperCase(Locale.ROOT).startsWith("CN=") || u.displayName == null
          || u.password == null || u.password.isEmpty()) throw new IOException("Incomplete user " + u.login);
    }
    for (Doc doc : docs.values()) {
      if (!doc.items.keySet().containsAll(doc.readers)) throw new IOException("Missing Readers item in " + doc.unid);
    }
    for (List<String> view : views.values()) {
      if (!docs.keySet().containsAll(view)) throw new IOException("A view lists an unknown UNID");
    }
  }

  /** The one user whose login, canonical or display name is the given name (case ignored), else null. */
  public User findUser(String name) {
    User found = null;
    if (name == null || name.isBlank()) return null;
    for (User user : users.values()) {
      if (user.login.equalsIgnoreCase(name.trim()) || sameName(user.name, name)
          || user.displayName.equalsIgnoreCase(name.trim())) {
        if (found != null) return null;
        found = user;
      }
    }
    return found;
  }

  /** Compares Notes names with '/' and ',' treated alike, ignoring case and spaces at separators. */
  public static boolean sameName(String a, String b) { return a != null && b != null && norm(a).equals(norm(b)); }

  private static String norm(String name) {
    return name.trim().replace('/', ',').replaceAll("\\s*,\\s*", ",").toLowerCase(Locale.ROOT);
  }

  public static boolean samePassword(String expected, String given) {
    return given != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
        given.getBytes(StandardCharsets.UTF_8));
  }

  public static List<String> nonBlank(List<String> values) {
    List<String> result = new ArrayList<>(values);
    result.removeIf(String::isBlank);
    return result;
  }

  private static List<String> split(String value) {
    List<String> result = new ArrayList<>();
    for (String part : value.split("\\|", -1)) result.add(part.trim());
    return result;
  }

  private static String required(Properties p, String key) throws IOException {
    String value = p.getProperty(key, "").trim();
    if (value.isEmpty()) throw new IOException("Missing key " + key);
    return value;
  }
}
