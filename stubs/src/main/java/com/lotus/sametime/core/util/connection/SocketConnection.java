/* Stand-in for the Sametime toolkit socket connection: records its port and timeout only. */
package com.lotus.sametime.core.util.connection;

public class SocketConnection extends Connection {
  private final int port;
  private final long timeout;
  public SocketConnection(int port, long timeout) { this.port = port; this.timeout = timeout; }
}
