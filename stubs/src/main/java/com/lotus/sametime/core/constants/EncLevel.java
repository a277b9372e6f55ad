/* Stand-in for the Sametime toolkit encryption levels: only the level the bridge passes. */
package com.lotus.sametime.core.constants;

public final class EncLevel {
  public static final int ENC_LEVEL_DONT_CARE = 0;
  private EncLevel() { }
}
