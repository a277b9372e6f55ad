/*
 * Stand-in support (no vendor type): the one in-process Sametime community shared by every STSession in the JVM.
 * Loaded on first use from the Java properties file named by system property sametime.standin.community:
 *   account.<login>.password / account.<login>.id / account.<login>.name, logger.id / logger.name,
 *   sametime.ini = path (relative to that file's folder) of the sametime.ini whose JWT_SECRET checks token logins.
 */
package standin.sametime;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Community {
  public record Account(String login, String password, String id, String name) { }

  private static Community instance;
  public final Account logger;
  private final List<Account> accounts = new ArrayList<>();
  private final byte[] jwtKey;

  private Community(Path file) throws IOException {
    Properties p = new Properties();
    try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { p.load(r); }
    for (String key : p.stringPropertyNames()) {
      if (key.startsWith("account.") && key.endsWith(".id")) {
        String login = key.substring(8, key.length() - 3);
        accounts.add(new Account(login, need(p, "account." + login + ".password"), p.getProperty(key).trim(),
            need(p, "account." + login + ".name")));
      }
    }
    logger = new Account(null, null, need(p, "logger.id"), need(p, "logger.name"));
    Path ini = file.toAbsolutePath().getParent().resolve(need(p, "sametime.ini"));
    String secret = null;
    for (String line : Files.readAllLines(ini, StandardCharsets.UTF_8)) {
      if (line.matches("(?i)^\\s*JWT_SECRET\\s*=.*")) {
        if (secret != null) throw new IOException("Duplicate JWT_SECRET in " + ini);
        secret = line.substring(line.indexOf('=') + 1).trim();
      }
    }
    if (secret == null) throw new IOException("No JWT_SECRET in " + ini);
    CharBuffer text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.getDecoder().decode(secret)));
    jwtKey = text.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static String need(Properties p, String key) throws IOException {
    String value = p.getProperty(key);
    if (value == null || value.isBlank()) throw new IOException("Community file lacks " + key);
    return value.trim();
  }

  public static synchronized Community get() {
    if (instance == null) {
      String file = System.getProperty("sametime.standin.community");
      if (file == null) throw new IllegalStateException("System property sametime.standin.community is not set");
      try { instance = new Community(Path.of(file)); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    return instance;
  }

  /** The account for a login name (or user id), ignoring case, if the password matches; otherwise null. */
  public Account byPassword(String login, char[] password) {
    if (login == null || password == null) return null;
    ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
    byte[] given = new byte[encoded.remaining()];
    encoded.get(given);
    for (Account a : accounts) {
      if (a.login().equalsIgnoreCase(login) || a.id().equalsIgnoreCase(login)) {
        return MessageDigest.isEqual(a.password().getBytes(StandardCharsets.UTF_8), given) ? a : null;
      }
    }
    return null;
  }

  /** The account a valid, unexpired HS256 JWT for userId names; otherwise null. */
  public Account byToken(String userId, String token) {
    try {
      String[] part = token.split("\\.", -1);
      if (part.length != 3) return null;
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
      byte[] expected = mac.doFinal((part[0] + "." + part[1]).getBytes(StandardCharsets.US_ASCII));
      Base64.Decoder b64 = Base64.getUrlDecoder();
      if (!MessageDigest.isEqual(expected, b64.decode(part[2]))) return null;
      Map<String, Object> header = json(new String(b64.decode(part[0]), StandardCharsets.UTF_8));
      Map<String, Object> claims = json(new String(b64.decode(part[1]), StandardCharsets.UTF_8));
      if (!"HS256".equals(header.get("alg")) || !(claims.get("sub") instanceof String sub) || !sub.equalsIgnoreCase(userId)
          || !(claims.get("exp") instanceof Double exp) || exp <= System.currentTimeMillis() / 1000.0) return null;
      for (Account a : accounts) if (a.id().equalsIgnoreCase(sub)) return a;
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  private static final String STR = "\"(?:[^\"\\\\\\x00-\\x1f]++|\\\\[\"\\\\/bfnrt]|\\\\u[0-9a-fA-F]{4})*+\"";
  private static final Pattern PAIR = Pattern.compile("\\s*(" + STR + ")\\s*:\\s*(" + STR
      + "|-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?|true|false|null)\\s*");
  private static final Pattern OBJECT = Pattern.compile("\\s*\\{(?:" + PAIR + "(?:," + PAIR + ")*)?}\\s*");

  /** Reads one flat JSON object: string values unescaped, numbers as Double, others as text; anything else throws. */
  private static Map<String, Object> json(String text) {
    if (!OBJECT.matcher(text).matches()) throw new IllegalArgumentException("Unsupported JSON");
    Map<String, Object> map = new HashMap<>();
    for (Matcher m = PAIR.matcher(text); m.find(); ) {
      String v = m.group(2);
      Object value = v.startsWith("\"") ? unquote(v) : v.matches("[-0-9].*") ? (Object) Double.valueOf(v) : v;
      if (map.put(unquote(m.group(1)), value) != null) throw new IllegalArgumentException("Duplicate JSON key");
    }
    return map;
  }

  private static String unquote(String quoted) {
    StringBuilder b = new StringBuilder();
    for (int i = 1; i < quoted.length() - 1; i++) {
      char c = quoted.charAt(i);
      if (c == '\\') {
        c = quoted.charAt(++i);
        if (c == 'u') {
          c = (char) Integer.parseInt(quoted.substring(i + 1, i + 5), 16);
          i += 4;
        } else {
          c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
        }
      }
      b.append(c);
    }
    return b.toString();
  }
}
