/* Stand-in for the Sametime toolkit section event: the member who entered or left. */
package com.lotus.sametime.places;

public class SectionEvent {
  private final UserInPlace user;
  SectionEvent(UserInPlace user) { this.user = user; }
  public UserInPlace[] getUsers() { return new UserInPlace[] {user}; }
  public UserInPlace getUser() { return user; }
}
