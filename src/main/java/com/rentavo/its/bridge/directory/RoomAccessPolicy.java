/*
 * Narrows the pilot identities to those that pass both a room's place access list and its Readers
 * list; a password-protected room admits none.
 */
package com.rentavo.its.bridge.directory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class RoomAccessPolicy {
  /** Returns the trimmed identities admitted by both allowlists; none when password-protected. */
  public static List<String> findPermittedPilotIdentities(Collection<String> pilotIdentities,
      Collection<String> placeAccessList,
      Collection<String> readersList,
      boolean passwordProtected) {
    List<String> permitted = new ArrayList<String>();
    if (passwordProtected) return permitted;
    // An identity must pass both allowlists; an allowlist without entries admits everyone.
    for (String identity : pilotIdentities) {
      // Blank identities are skipped. Matching trims both sides and ignores case, so " Alice "
      // matches "alice" and is returned as "Alice".
      if (!identity.trim().isEmpty() && allowsDirectCanonicalIdentity(placeAccessList, identity)
          && allowsDirectCanonicalIdentity(readersList, identity)) {
        permitted.add(identity.trim());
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
