/*
 * Stand-in for the Notes Java API's Base: every Notes object can be recycled (its native handle
 * freed). Here a recycled object, and anything obtained through it, refuses further use.
 */
package lotus.domino;

public interface Base {
  void recycle() throws NotesException;
}
