/* Stand-in for the Sametime toolkit logged-in user instance: id and display name. */
package com.lotus.sametime.core.types;

public class STUserInstance {
  private final STId id;
  private final String name;
  public STUserInstance(STId id, String name) { this.id = id; this.name = name; }
  public STId getId() { return id; }
  public String getName() { return name; }
}
