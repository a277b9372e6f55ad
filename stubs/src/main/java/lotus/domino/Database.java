/*
 * Stand-in for the Notes Java API's Database: the data file's database (replica id, documents by
 * UNID, views by name). Everything but isOpen() throws NotesException on a database not opened.
 */
package lotus.domino;

import java.util.List;
import standin.domino.DominoData;

public class Database extends Handle {
  private final DominoData data;
  private final boolean open;

  Database(Session session, boolean open) { super(session); data = session.data; this.open = open; }

  public boolean isOpen() throws NotesException { check(); return open; }

  public String getReplicaID() throws NotesException { opened(); return data.replicaId; }

  /** Null when no document has that UNID. */
  public Document getDocumentByUNID(String unid) throws NotesException {
    opened();
    DominoData.Doc doc = unid == null ? null : data.docs.get(unid.trim());
    return doc == null ? null : new Document(this, doc);
  }

  /** Null when the database has no such view. */
  public View getView(String name) throws NotesException {
    opened();
    List<String> unids = name == null ? null : data.views.get(name);
    return unids == null ? null : new View(this, unids);
  }

  Document document(String unid) { return new Document(this, data.docs.get(unid)); }

  private void opened() throws NotesException {
    check();
    if (!open) throw new NotesException("Database has not been opened yet");
  }
}
