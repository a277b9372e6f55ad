/* Stand-in for the Sametime toolkit place event: a reason code, 0 for success. */
package com.lotus.sametime.places;

public class PlaceEvent {
  private final int reason;
  PlaceEvent(int reason) { this.reason = reason; }
  public int getReason() { return reason; }
}
