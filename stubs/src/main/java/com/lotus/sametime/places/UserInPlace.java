/* Stand-in for the Sametime toolkit user in a place: member id, user id and display name. */
package com.lotus.sametime.places;

import com.lotus.sametime.core.types.STId;

public class UserInPlace extends PlaceMember {
  private final STId id;
  private final String name;
  UserInPlace(Integer memberId, STId id, String name) { super(memberId); this.id = id; this.name = name; }
  public STId getId() { return id; }
  public String getName() { return name; }
}
