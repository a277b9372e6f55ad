/*
 * Narrows canonical identities to those that pass both a pilot allowlist and a content allowlist,
 * with an emergency switch that admits none.
 */
package com.rentavo.its.bridge.directory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RoomAccessPolicy {
  /** Returns the trimmed identities admitted by both allowlists; none when disabled. */
  public static List<String> findPermittedPilotIdentities(Collection<String> canonicalIdentities,
      Collection<String> pilotAllowlist,
      Collection<String> contentAllowlist,
      boolean emergencyDisabled) {
    List<String> permitted = new ArrayList<String>();
    if (emergencyDisabled) return permitted;
    // An identity must pass both allowlists; an allowlist without entries admits everyone.
    for (String both : canonicalIdentities) {
      // Blank identities are skipped. Matching trims both sides and ignores case, so " Alice "
      // matches "alice" and is returned as "Alice".
      if (!both.trim().isEmpty() && allowsDirectCanonicalIdentity(pilotAllowlist, both)
          && allowsDirectCanonicalIdentity(contentAllowlist, both)) {
        permitted.add(both.trim());
      }
    }
    return permitted;
  }

  /**
   * Null and blank entries are ignored, so a list holding only blanks still admits everyone.
   */
  private static boolean allowsDirectCanonicalIdentity(Collection<String> allowlist, String identity) {
    boolean configured = false;
    for (String entry : allowlist) {
      if (entry == null || entry.trim().isEmpty()) continue;
      configured = true;
      if (entry.trim().equalsIgnoreCase(identity.trim())) return true;
    }
    return !configured;
  }
}
