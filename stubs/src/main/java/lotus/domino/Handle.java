/*
 * Part of the Notes Java API stand-in (no real counterpart): the recycle state of its objects. An
 * object is unusable once it or its parent (session, database, document) has been recycled.
 */
package lotus.domino;

abstract class Handle implements Base {
  private final Handle parent;
  private boolean recycled;

  Handle(Handle parent) { this.parent = parent; }

  final void check() throws NotesException {
    for (Handle h = this; h != null; h = h.parent) {
      if (h.recycled) throw new NotesException("Object has been removed or recycled");
    }
  }

  @Override public void recycle() throws NotesException { recycled = true; }
}
