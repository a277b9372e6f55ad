/*
 * Turns Domino login properties into one of three modes, rejecting contradictory settings at
 * construction, then picks the matching opener on a caller-supplied SessionFactory. Callers open a
 * session with openSession, then pass its user name to requireExpectedIdentity before using it.
 */
package com.rentavo.its.bridge.config;

import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

/** Production authentication contract for every Domino Notes session. */
public final class DominoAuthentication {
  public enum Mode { ID_PASSWORD, LOCAL_ID, DIRECTORY_PASSWORD }

  /**
   * Lets this class choose which opener runs and with what credentials, whatever the session type
   * T is.
   */
  public interface SessionFactory<T> {
    T openLocalIdentity() throws Exception;
    T openIdWithPassword(String password) throws Exception;
    T openDirectoryUser(String identity, String directoryPassword) throws Exception;
  }

  public final Mode mode;
  public final String userName;
  public final String expectedIdentity;

  /**
   * Settings are trimmed and the mode defaults to id-password. Only directory-password may carry a
   * userName, and only id-password may omit expectedIdentity; for example, local-id with
   * expectedIdentity CN=Bridge/O=Org passes.
   */
  public DominoAuthentication(Properties values) throws IOException {
    String rawMode = values.getProperty("domino.authenticationMode", "id-password").trim();
    userName = values.getProperty("domino.userName", "").trim();
    expectedIdentity = values.getProperty("domino.expectedIdentity", "").trim();
    switch (rawMode) {
      case "id-password": mode = Mode.ID_PASSWORD; break;
      case "local-id": mode = Mode.LOCAL_ID; break;
      case "directory-password": mode = Mode.DIRECTORY_PASSWORD; break;
      default: throw new IOException("Invalid domino.authenticationMode");
    }
    if (mode == Mode.DIRECTORY_PASSWORD && userName.isEmpty()) {
      throw new IOException("directory-password requires domino.userName");
    }
    if (mode != Mode.DIRECTORY_PASSWORD && !userName.isEmpty()) {
      throw new IOException("domino.userName requires directory-password authentication");
    }
    if (mode != Mode.ID_PASSWORD && expectedIdentity.isEmpty()) {
      throw new IOException("This Domino login mode requires domino.expectedIdentity");
    }
    // Case is ignored, so cn= also passes.
    if (!expectedIdentity.isEmpty() && !expectedIdentity.toUpperCase(Locale.ROOT).startsWith("CN=")) {
      throw new IOException("domino.expectedIdentity must be a canonical Notes name");
    }
  }

  public boolean requiresPassword() { return mode != Mode.LOCAL_ID; }

  /**
   * LOCAL_ID ignores the password; the other modes refuse a null or empty one before calling the
   * factory.
   */
  public <T> T openSession(SessionFactory<T> factory, String password) throws Exception {
    if (mode == Mode.LOCAL_ID) return factory.openLocalIdentity();
    if (password == null || password.isEmpty()) {
      throw new IOException("This Domino login mode requires a protected password");
    }
    return mode == Mode.DIRECTORY_PASSWORD
        ? factory.openDirectoryUser(userName, password)
        : factory.openIdWithPassword(password);
  }

  /**
   * An empty expectedIdentity skips the check; otherwise names are compared ignoring case, so a
   * null session name fails.
   */
  public void requireExpectedIdentity(String sessionIdentity) throws IOException {
    if (!expectedIdentity.isEmpty()
        && !expectedIdentity.equalsIgnoreCase(sessionIdentity)) {
      throw new IOException("Domino session identity does not match domino.expectedIdentity");
    }
  }
}
