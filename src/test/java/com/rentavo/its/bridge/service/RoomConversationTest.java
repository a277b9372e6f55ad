/*
 * Transcript rules: archive lines merge with matching live lines, sort by time and trim to the
 * newest 1000; the preview skips presence lines and reports earlier messages.
 */
package com.rentavo.its.bridge.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rentavo.its.bridge.directory.RoomDefinition;
import com.rentavo.its.bridge.transport.ArchiveMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class RoomConversationTest {
    private final RoomConversation conversation =
        new RoomConversation(new RoomDefinition("room", "Room", "", "", 10000, List.of("alice")));
    /**
     * Archive-only lines take ids from this counter, the first being 101. The live line keeps the
     * id 1 it was appended with.
     */
    private final AtomicLong ids = new AtomicLong(100);

    @Test void mergesMatchingLinesOnceAndSortsByArchiveTime() {
        conversation.appendLiveMessage(1, "Alice", "hello", true);
        long now = System.currentTimeMillis();
        // The first archived hello matches the live hello and merges into it, taking the archive
        // time. The second hello finds no unmatched live line and is added. Sorting by time gives
        // earlier (-60 s), hello (+2 s), hello (+9 s).
        conversation.mergeArchiveMessages(List.of(
            new ArchiveMessage("Alice", "hello", now + 2_000),
            new ArchiveMessage("Bob", "earlier", now - 60_000),
            new ArchiveMessage("Alice", "hello", now + 9_000)), "Logger", ids::incrementAndGet);
        List<Map<String, Object>> messages = conversation.messages;
        assertEquals(List.of("earlier", "hello", "hello"), messages.stream().map(m -> m.get("text")).toList());
        assertEquals(List.of(true, false, true), messages.stream().map(m -> m.get("archived")).toList());
        assertEquals(1L, messages.get(1).get("id"));
        assertEquals(java.time.Instant.ofEpochMilli(now + 2_000).toString(), messages.get(1).get("time"));
        // archiveCount counts all three archive lines, including the one merged into the live
        // line.
        assertEquals("LOADED", conversation.archiveStatus);
        assertEquals(3, conversation.archiveCount);
    }

    @Test void keepsTheNewestThousandLines() {
        List<ArchiveMessage> archive = new ArrayList<>();
        for (int index = 0; index < 1_001; index++) archive.add(new ArchiveMessage("Bob", "line " + index, 1_000L * index));
        conversation.mergeArchiveMessages(archive, "Logger", ids::incrementAndGet);
        assertEquals(1_000, conversation.messages.size());
        assertEquals("line 1", conversation.messages.get(0).get("text"));
    }

    @Test void previewSkipsPresenceLinesAndReportsEarlierMessages() {
        for (int index = 0; index < 6; index++) conversation.appendLiveMessage(index, "Bob", "line " + index, false);
        conversation.appendLivePresenceEvent(6, "Carol", true);
        Map<String, Object> preview = conversation.createRecentChatPreview(5);
        List<?> messages = (List<?>) preview.get("messages");
        assertEquals(5, messages.size());
        assertEquals("line 5", ((Map<?, ?>) messages.get(4)).get("text"));
        assertEquals(true, preview.get("hasEarlier"));
    }
}
