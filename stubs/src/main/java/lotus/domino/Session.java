/*
 * Stand-in for the Notes Java API's Session: the opened identity and the data file read at open.
 * getDatabase opens the data file's database when the path matches (case ignored, '\' = '/');
 * any other path gives a Database whose isOpen() is false. The server name is not checked.
 */
package lotus.domino;

import standin.domino.DominoData;

public class Session extends Handle {
  final DominoData data;
  private final String userName;

  Session(DominoData data, String userName) { super(null); this.data = data; this.userName = userName; }

  public String getUserName() throws NotesException { check(); return userName; }

  public Database getDatabase(String server, String path, boolean createOnFail) throws NotesException {
    check();
    return new Database(this, path != null && path.trim().replace('\\', '/').equalsIgnoreCase(data.database));
  }
}
