/* Stand-in for the Sametime toolkit user status: type number, time and description. */
package com.lotus.sametime.core.types;

public class STUserStatus {
  private final short type;
  private final int time;
  private final String description;
  public STUserStatus(short type, int time, String description) { this.type = type; this.time = time; this.description = description; }
  public short getStatusType() { return type; }
}
