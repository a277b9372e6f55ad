/*
 * Moves a finished file over its target in one atomic rename. It retries only on
 * AccessDeniedException, waiting 100, 200, 400, 800 and then 1000 ms between attempts before
 * giving up.
 */
package com.rentavo.its.bridge.directory;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Replaces private worker output atomically; never fall back to a partial copy. */
final class AtomicDirectoryPublication {
  interface MoveOperation { void move() throws IOException; }
  interface Delay { void pause(long milliseconds) throws InterruptedException; }

  static void replace(Path source, Path target) throws IOException, InterruptedException {
    retry(() -> Files.move(source, target, StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE), Thread::sleep);
  }

  /**
   * Makes at most six attempts: after the fifth wait attempt is 5, so the next denial is rethrown.
   * Other IOExceptions and interruption escape at once.
   */
  static void retry(MoveOperation operation, Delay delay)
      throws IOException, InterruptedException {
    long[] waitMillis = { 100L, 200L, 400L, 800L, 1_000L };
    int attempt = 0;
    while (true) {
      try {
        operation.move();
        if (attempt > 0) {
          System.out.println("event=directory-publication-recovered retries=" + attempt);
        }
        return;
      } catch (AccessDeniedException first) {
        if (attempt >= waitMillis.length) throw first;
        delay.pause(waitMillis[attempt]);
        attempt++;
      }
    }
  }
}
