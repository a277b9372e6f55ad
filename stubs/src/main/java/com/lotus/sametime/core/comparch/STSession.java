/* Stand-in for the Sametime toolkit session: owns the session's single daemon event thread and its two components. */
package com.lotus.sametime.core.comparch;

import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.places.PlacesService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class STSession implements java.util.concurrent.Executor {
  private final String name;
  private ExecutorService events;
  private CommunityService community;
  private PlacesService places;

  public STSession(String name) { this.name = name; }

  public synchronized void loadSemanticComponents() {
    if (community == null) { community = new CommunityService(this); places = new PlacesService(this, community); }
  }

  public synchronized void start() {
    if (events == null) events = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, name + "-events");
      t.setDaemon(true);
      return t;
    });
  }

  public synchronized void stop() { if (events != null) events.shutdown(); events = null; }

  public synchronized void unloadSession() { community = null; places = null; }

  public synchronized Object getCompApi(String component) {
    return switch (component) {
      case "com.lotus.sametime.community.STBase" -> community;
      case "com.lotus.sametime.places.PlacesComp" -> places;
      default -> null;
    };
  }

  /** Queues a callback on the event thread; dropped when the session is not started. */
  public synchronized void execute(Runnable callback) { if (events != null) events.execute(callback); }
}
