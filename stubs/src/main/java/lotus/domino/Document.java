/*
 * Stand-in for the Notes Java API's Document: a document of the data file with its text items.
 * Item names ignore case; an absent item reads as "" or an empty Vector.
 */
package lotus.domino;

import java.util.Vector;
import standin.domino.DominoData;

public class Document extends Handle {
  final DominoData.Doc doc;

  Document(Database database, DominoData.Doc doc) { super(database); this.doc = doc; }

  public String getItemValueString(String name) throws NotesException { check(); return doc.text(name); }

  public Vector<Object> getItemValue(String name) throws NotesException { check(); return new Vector<>(doc.values(name)); }

  public Vector<Item> getItems() throws NotesException {
    check();
    Vector<Item> items = new Vector<>();
    doc.items.forEach((name, values) -> items.add(new Item(this, values, doc.readers.contains(name))));
    return items;
  }
}
