/*
 * Stand-in for the Notes Java API's NotesThread: a thread on which Notes calls are allowed. The
 * stand-in's NotesFactory refuses to open sessions on any other thread.
 */
package lotus.domino;

public class NotesThread extends Thread {
  public NotesThread(Runnable target, String name) { super(target, name); }
}
