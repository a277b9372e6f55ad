/* Stand-in for the Sametime toolkit adapter for one's own entry to and departure from a place. */
package com.lotus.sametime.places;

public class PlaceAdapter {
  public void entered(PlaceEvent event) { }
  public void enterFailed(PlaceEvent event) { }
  public void left(PlaceEvent event) { }
  public void sendFailed(PlaceMemberEvent event) { }
}
