/*
 * Holds one joined room's message transcript along with its join phase, participants, unread count
 * and archive-loading status, all changed without locking, so callers must confine access to one
 * thread at a time. Live chat and presence events are appended as they arrive. A later archive
 * load is folded in by mergeArchiveMessages, which pairs archive lines with matching live entries,
 * sorts everything by time and replaces the list. Every append or merge ends by trimming to the
 * newest 1000 entries. createRecentChatPreview reads back the latest 5, 10 or 20 chat lines.
 */
package com.rentavo.its.bridge.service;

import com.rentavo.its.bridge.directory.RoomDefinition;
import com.rentavo.its.bridge.http.BridgeException;
import com.rentavo.its.bridge.http.Json;
import com.rentavo.its.bridge.http.TranscriptRecord;
import com.rentavo.its.bridge.transport.ArchiveMessage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

/** Mutable transcript and status of one joined room. Not synchronized. */
final class RoomConversation {
    /**
     * Upper bound on kept entries. If a merge yields 900 archived plus 200 live messages,
     * trimTranscript keeps only the newest 1000 by time.
     */
    private static final int MAX_TRANSCRIPT_MESSAGES = 1000;
    /**
     * Largest gap between an archive timestamp and a live entry's time for the two to count as one
     * message: 4000 ms apart matches, 6000 ms does not.
     */
    private static final long ARCHIVE_OVERLAP_TOLERANCE_MILLIS = 5000;

    final RoomDefinition room;
    String enteredAt;
    final List<Map<String, Object>> messages = new ArrayList<>();
    final Map<String, String> sentRequests = new LinkedHashMap<>();
    List<String> participants = new ArrayList<>();
    String phase = "JOINING";
    /**
     * Starts as loading; within this class only mergeArchiveMessages moves it to LOADED, together
     * with the detail, source and count.
     */
    String archiveStatus = "LOADING";
    String archiveDetail = "Requesting recent room history…";
    String archiveSource = "";
    int unread;
    int archiveCount;
    long archiveRequestedAt;

    RoomConversation(RoomDefinition room) {
        this.room = room;
    }

    void appendLiveMessage(long id, String sender, String text, boolean mine) {
        // Stores at most the first 8192 chars, so a 10000-char message keeps 8192.
        String bounded = text.substring(0, Math.min(8192, text.length()));
        // The time is this process's clock at append, in ISO-8601 form; mergeArchiveMessages later
        // parses it to compare with archive timestamps and to sort.
        Map<String, Object> message = TranscriptRecord.create(
                "id", id,
                "sender", sender,
                "text", bounded,
                "mine", mine,
                "time", Instant.now().toString(),
                "archived", false);
        messages.add(message);
        // Trimming after every append keeps the 1000-entry bound even when no archive merge ever
        // happens.
        trimTranscript();
    }

    /** Returns the most recent chat messages, skipping presence entries and shortening long texts to 600 code points. */
    Map<String, Object> createRecentChatPreview(int requestedCount) {
        // Only these three sizes are accepted; any other count is rejected with status 400 before
        // the transcript is read.
        if (requestedCount != 5 && requestedCount != 10 && requestedCount != 20) {
            throw new BridgeException(400, "Choose 5, 10 or 20 messages.");
        }

        LinkedList<Map<String, Object>> preview = new LinkedList<>();
        boolean hasEarlierMessages = false;
        // Walks from newest to oldest, so the first matches found are the latest ones; addFirst
        // then puts the preview back in chronological order.
        for (int index = messages.size() - 1; index >= 0; index--) {
            Map<String, Object> message = messages.get(index);
            String text = String.valueOf(message.get("text"));
            // Besides entries tagged by appendLivePresenceEvent, any entry whose trimmed text is
            // one of the marker strings is skipped, even without the tag.
            boolean systemEntry = "presence".equals(message.get("kind"))
                    || "=== Entered Place ===".equals(text.trim())
                    || "=== Left Place ===".equals(text.trim());
            if (systemEntry) {
                continue;
            }
            // Tested before adding but after skipping system entries, so hasEarlier is true only
            // if a further chat message exists. With exactly 5 chat messages and a limit of 5, it
            // stays false.
            if (preview.size() == requestedCount) {
                hasEarlierMessages = true;
                break;
            }
            // Counts code points, not chars, so 600 emoji (1200 chars) are not truncated, and
            // offsetByCodePoints cuts without splitting a surrogate pair.
            boolean truncated = text.codePointCount(0, text.length()) > 600;
            String boundedText = truncated
                    ? text.substring(0, text.offsetByCodePoints(0, 600))
                    : text;
            preview.addFirst(Json.createObject(
                    "id", message.get("id"),
                    "sender", message.get("sender"),
                    "text", boundedText,
                    "time", message.get("time"),
                    "mine", message.get("mine"),
                    "archived", message.get("archived"),
                    "truncated", truncated));
        }
        // The unread counter is reported as it stands; nothing here resets it.
        return Json.createObject(
                "messages", preview,
                "hasEarlier", hasEarlierMessages,
                "limit", requestedCount,
                "unread", unread);
    }

    void appendLivePresenceEvent(long id, String occupant, boolean entered) {
        String text = entered ? "=== Entered Place ===" : "=== Left Place ===";
        // Reuses the normal append for bounding and trimming. Trimming removes only from the
        // front, so the last index is still the entry just added.
        appendLiveMessage(id, occupant, text, false);
        int lastIndex = messages.size() - 1;
        // Replaces that last entry with a version carrying kind "presence", which
        // createRecentChatPreview uses to skip it.
        messages.set(lastIndex, TranscriptRecord.freeze(messages.get(lastIndex)).with("kind", "presence"));
    }

    void mergeArchiveMessages(List<ArchiveMessage> archived, String source, LongSupplier nextMessageId) {
        // An archive message that matches a live message by sender, text and nearly identical time
        // only updates that live message's time instead of being added a second time.
        List<Map<String, Object>> unmatchedLiveMessages = new ArrayList<>(messages);
        // Indexes already paired, so each existing entry absorbs at most one archive message. Two
        // identical archive lines within 5 s of one live line yield one match plus one new
        // archived entry.
        Set<Integer> matchedLiveIndexes = new HashSet<>();
        List<Map<String, Object>> merged = new ArrayList<>();
        for (ArchiveMessage old : archived) {
            int matched = findOverlappingLiveMessage(old, unmatchedLiveMessages, matchedLiveIndexes);
            if (matched >= 0) {
                matchedLiveIndexes.add(matched);
                // A matched entry keeps its own id, sender, text, mine and archived values and
                // takes only the archive's timestamp.
                Map<String, Object> live = TranscriptRecord.freeze(unmatchedLiveMessages.get(matched))
                        .with("time", Instant.ofEpochMilli(old.timestamp).toString());
                merged.add(live);
                continue;
            }
            // nextMessageId is called only for archive messages with no match, one id per new
            // entry.
            merged.add(TranscriptRecord.create(
                    "id", nextMessageId.getAsLong(),
                    "sender", old.sender,
                    "text", old.text,
                    "mine", false,
                    "time", Instant.ofEpochMilli(old.timestamp).toString(),
                    "archived", true));
        }
        // Entries no archive message claimed are kept, so traffic that arrived outside the archive
        // window survives the merge.
        for (int index = 0; index < unmatchedLiveMessages.size(); index++) {
            if (!matchedLiveIndexes.contains(index)) {
                merged.add(unmatchedLiveMessages.get(index));
            }
        }
        // Sorts by parsed epoch millis. List.sort is stable, so entries with equal times keep
        // archive order first, then unmatched live entries.
        merged.sort(Comparator.comparingLong(message -> Instant.parse((String) message.get("time")).toEpochMilli()));
        messages.clear();
        messages.addAll(merged);
        trimTranscript();
        // Counts every archive message received, including those merged into existing entries, not
        // just the ones newly added.
        archiveCount = archived.size();
        archiveSource = source;
        archiveStatus = "LOADED";
        archiveDetail = archived.isEmpty()
                ? "Room history loaded: no recent messages returned by ITS."
                : "Room history loaded: " + archived.size() + " recent messages from " + source
                + ". Live traffic continues below.";
    }

    /**
     * First fit: returns the lowest unpaired index with equal sender and text and a time within
     * tolerance, or -1. For example, archive 10:00:03 against live 10:00:00 gives a 3000 ms gap
     * and a match.
     */
    private int findOverlappingLiveMessage(ArchiveMessage old, List<Map<String, Object>> liveMessages, Set<Integer> matchedIndexes) {
        for (int index = 0; index < liveMessages.size(); index++) {
            if (matchedIndexes.contains(index)) {
                continue;
            }
            Map<String, Object> live = liveMessages.get(index);
            boolean sameSender = old.sender.equals(live.get("sender"));
            boolean sameText = old.text.equals(live.get("text"));
            if (sameSender && sameText) {
                long liveTime = Instant.parse((String) live.get("time")).toEpochMilli();
                if (Math.abs(old.timestamp - liveTime) <= ARCHIVE_OVERLAP_TOLERANCE_MILLIS) {
                    return index;
                }
            }
        }
        return -1;
    }

    private void trimTranscript() {
        // After a merge the list is time-sorted, so removing index 0 drops the oldest entry.
        while (messages.size() > MAX_TRANSCRIPT_MESSAGES) {
            messages.remove(0);
        }
    }
}
