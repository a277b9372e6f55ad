/* Stand-in for the Sametime toolkit places service: creates place handles and leaves them on logout. */
package com.lotus.sametime.places;

import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.community.LoginEvent;
import com.lotus.sametime.community.LoginListener;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STUserInstance;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlacesService {
  final STSession session;
  private final CommunityService community;
  final List<Place> places = new CopyOnWriteArrayList<>();

  public PlacesService(STSession session, CommunityService community) {
    this.session = session;
    this.community = community;
    // Registered before any other login listener: runs on the event thread ahead of everyone's loggedOut.
    community.addLoginListener(new LoginListener() {
      public void loggedIn(LoginEvent event) { }
      public void loggedOut(LoginEvent event) { places.forEach(p -> p.depart(true, true)); }
    });
  }

  public boolean isServiceAvailable() { return community.isLoggedIn(); }

  public Place createPlace(String name, String displayName, int encLevel, int placeType) {
    Place place = new Place(this, Place.Room.named(name));
    places.add(place);
    return place;
  }

  STUserInstance user() { return community.isLoggedIn() ? community.getLogin().getMyUserInstance() : null; }
}
