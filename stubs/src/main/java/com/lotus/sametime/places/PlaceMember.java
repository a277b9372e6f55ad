/* Stand-in for the Sametime toolkit place member: a member id unique in the community. */
package com.lotus.sametime.places;

public class PlaceMember {
  private final Integer memberId;
  PlaceMember(Integer memberId) { this.memberId = memberId; }
  public Integer getMemberId() { return memberId; }
}
