/*
 * Keeps the set of member ids in one room and tells the caller which entries and departures to
 * report. Before the first roster arrives, entries are recorded silently and departures are
 * remembered so that establishInitialRoster can leave those members out. Once the baseline is set,
 * enter and leave calls return true only for real changes. All methods share one monitor, and each
 * set holds at most 1000 ids.
 */
package com.rentavo.its.bridge.transport;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks room members and reports entries and departures that happen after the initial roster is established.
 *
 * <p>Members that left before the initial roster arrived are excluded from it.</p>
 */
final class RoomPresenceTracker {

    private static final int MAX_TRACKED_MEMBERS = 1000;
    private final Set<Integer> knownMembers = new HashSet<>();
    private final Set<Integer> departedBeforeBaseline = new HashSet<>();
    private boolean initialRosterEstablished;

    synchronized void establishInitialRoster(Collection<Integer> memberIds) {
        // Only the first roster counts; later calls are ignored, so updates must come through the
        // enter and leave methods.
        if (initialRosterEstablished) {
            return;
        }
        for (Integer memberId : memberIds) {
            if (memberId != null
                    && !departedBeforeBaseline.contains(memberId)
                    && knownMembers.size() < MAX_TRACKED_MEMBERS) {
                knownMembers.add(memberId);
            }
        }
        departedBeforeBaseline.clear();
        initialRosterEstablished = true;
    }

    synchronized boolean recordMemberEntered(Integer memberId) {
        if (memberId == null
                || knownMembers.contains(memberId)
                || knownMembers.size() >= MAX_TRACKED_MEMBERS) {
            return false;
        }
        knownMembers.add(memberId);
        departedBeforeBaseline.remove(memberId);
        // An entry before the baseline is recorded but not reported; a known id or a full set
        // returns false.
        return initialRosterEstablished;
    }

    synchronized boolean recordMemberLeft(Integer memberId) {
        // Departures before the baseline are remembered even for unknown ids, since the roster may
        // list them later.
        if (!initialRosterEstablished
                && memberId != null
                && departedBeforeBaseline.size() < MAX_TRACKED_MEMBERS) {
            departedBeforeBaseline.add(memberId);
        }
        boolean removed = knownMembers.remove(memberId);
        // Leaving an unknown or null id returns false; after the baseline only an actual removal
        // is reported.
        return initialRosterEstablished && removed;
    }

}
