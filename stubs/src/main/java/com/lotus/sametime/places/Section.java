/* Stand-in for the Sametime toolkit section (a place's single section here): roster, text and data sending. */
package com.lotus.sametime.places;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Section {
  private final Place place;
  final List<SectionAdapter> listeners = new CopyOnWriteArrayList<>();
  Section(Place place) { this.place = place; }
  public void addSectionListener(SectionAdapter listener) { listeners.add(listener); }
  public Enumeration<UserInPlace> getUsers() { return Collections.enumeration(place.users()); }
  public void sendText(String text) { place.sendText(text); }
  public void sendData(int type, byte[] data) { place.sendData(type, data); }
}
