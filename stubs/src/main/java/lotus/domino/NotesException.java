/* Stand-in for the Notes Java API's NotesException: the checked failure of any Notes call. */
package lotus.domino;

public class NotesException extends Exception {
  private static final long serialVersionUID = 1L;

  public NotesException(String message) { super(message); }
}
