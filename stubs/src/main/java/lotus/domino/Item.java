/* Stand-in for the Notes Java API's Item: one item of a document, its values and its Readers flag. */
package lotus.domino;

import java.util.List;
import java.util.Vector;

public class Item extends Handle {
  private final List<String> values;
  private final boolean readers;

  Item(Document document, List<String> values, boolean readers) { super(document); this.values = values; this.readers = readers; }

  public boolean isReaders() throws NotesException { check(); return readers; }

  public Vector<Object> getValues() throws NotesException { check(); return new Vector<>(values); }
}
