/* Stand-in for the Sametime toolkit own-status event: the new status. */
package com.lotus.sametime.community;

import com.lotus.sametime.core.types.STUserStatus;

public class MyStatusEvent {
  private final STUserStatus status;
  MyStatusEvent(STUserStatus status) { this.status = status; }
  public STUserStatus getStatus() { return status; }
}
