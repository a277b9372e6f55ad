/* Stand-in for the Sametime toolkit user id holder. */
package com.lotus.sametime.core.types;

public class STId {
  private final String id;
  public STId(String id) { this.id = id; }
  public String getId() { return id; }
}
