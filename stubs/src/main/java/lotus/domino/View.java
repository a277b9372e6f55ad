/*
 * Stand-in for the Notes Java API's View: the data file's ordered UNID list for the view, as read
 * when the session opened. getNextDocument uses the given (unrecycled) document as the position.
 */
package lotus.domino;

import java.util.List;

public class View extends Handle {
  private final Database database;
  private final List<String> unids;

  View(Database database, List<String> unids) { super(database); this.database = database; this.unids = unids; }

  public void refresh() throws NotesException { check(); }

  public void setAutoUpdate(boolean flag) throws NotesException { check(); }

  public Document getFirstDocument() throws NotesException { check(); return at(0); }

  public Document getNextDocument(Document document) throws NotesException {
    check();
    document.check();
    int index = unids.indexOf(document.doc.unid);
    if (index < 0) throw new NotesException("Document is not in this view");
    return at(index + 1);
  }

  private Document at(int index) { return index < unids.size() ? database.document(unids.get(index)) : null; }
}
