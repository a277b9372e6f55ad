/* Stand-in for the Sametime toolkit adapter for other members entering or leaving one's section. */
package com.lotus.sametime.places;

public class SectionAdapter {
  public void usersEntered(SectionEvent event) { }
  public void userLeft(SectionEvent event) { }
}
