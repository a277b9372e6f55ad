/*
 * Stand-in for the Notes Java API's NotesFactory: opens local sessions (on a NotesThread only)
 * against the Domino data file named by system property domino.standin.data, reread on every open:
 * as the ID owner (no password, or the ID password), or as a directory user (login, canonical or
 * display name, case ignored) with the internet password. Wrong credentials throw NotesException.
 */
package lotus.domino;

import java.io.IOException;
import standin.domino.DominoData;

public final class NotesFactory {
  private NotesFactory() { }

  public static Session createSession() throws NotesException {
    DominoData data = data();
    return new Session(data, data.owner);
  }

  public static Session createSession(String host, String user, String password) throws NotesException {
    DominoData data = data();
    if (host != null && !host.isEmpty()) throw new NotesException("Remote sessions are not available in this stand-in");
    if (user == null || user.isEmpty()) {
      if (!DominoData.samePassword(data.ownerPassword, password)) throw new NotesException("Wrong password for the ID file");
      return new Session(data, data.owner);
    }
    DominoData.User found = data.findUser(user);
    if (found == null || !DominoData.samePassword(found.password, password)) {
      throw new NotesException("Invalid user name or internet password");
    }
    return new Session(data, found.name);
  }

  private static DominoData data() throws NotesException {
    if (!(Thread.currentThread() instanceof NotesThread)) {
      throw new NotesException("Notes is not initialized on this thread (use a NotesThread)");
    }
    try {
      return DominoData.load();
    } catch (IOException e) {
      throw new NotesException("Cannot read the Domino data file: " + e.getMessage());
    }
  }
}
