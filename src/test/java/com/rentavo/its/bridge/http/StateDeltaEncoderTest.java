/*
 * Event-stream encoding: a whole state first, then deltas that append, trim and append, or
 * replace the transcript the browser holds.
 */
package com.rentavo.its.bridge.http;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StateDeltaEncoderTest {
    /**
     * Each message's text comes from its id, so equal ids mean equal content unless a test changes
     * it.
     */
    private static Map<String, Object> state(long revision, String room, String... ids) {
        List<Map<String, Object>> messages = new ArrayList<>();
        for (String id : ids) messages.add(Json.createObject("id", id, "text", "text " + id));
        return Json.createObject("revision", revision, "room", room, "messages", messages);
    }

    @Test void sendsStateThenAppends() {
        // Passing true enables trim-append, which the plain encoder below lacks. The first encode
        // sends the whole state, with the revision as the event id.
        StateDeltaEncoder encoder = new StateDeltaEncoder(true);
        assertTrue(encoder.encode(state(1, "a", "1")).startsWith("event: state\nid: 1\n"));
        String delta = encoder.encode(state(2, "a", "1", "2"));
        assertTrue(delta.startsWith("event: delta\nid: 2\n"), delta);
        // baseRevision is the revision the browser already holds. Entries carry only the message
        // that is new since then.
        assertTrue(delta.contains("\"messageUpdate\":{\"baseRevision\":1,\"mode\":\"append\",\"removeFirst\":0,"
            + "\"entries\":[{\"id\":\"2\",\"text\":\"text 2\"}]}"), delta);
    }

    @Test void trimsWhenTheBrowserSupportsItAndReplacesOtherwise() {
        StateDeltaEncoder trimming = new StateDeltaEncoder(true);
        trimming.encode(state(1, "a", "1", "2", "3"));
        // Going from 1,2,3 to 2,3,4 drops one line at the front and adds 4, so removeFirst is 1.
        assertTrue(trimming.encode(state(2, "a", "2", "3", "4"))
            .contains("\"mode\":\"trim-append\",\"removeFirst\":1,\"entries\":[{\"id\":\"4\""));
        StateDeltaEncoder plain = new StateDeltaEncoder();
        plain.encode(state(1, "a", "1", "2", "3"));
        assertTrue(plain.encode(state(2, "a", "2", "3", "4")).contains("\"mode\":\"replace\""));
    }

    @Test void replacesAfterARoomChangeOrAnEditedMessage() {
        StateDeltaEncoder encoder = new StateDeltaEncoder(true);
        encoder.encode(state(1, "a", "1"));
        // The message list is the same, but the room is different, so the encoder replaces rather
        // than appends.
        assertTrue(encoder.encode(state(2, "b", "1")).contains("\"mode\":\"replace\""));
        Map<String, Object> edited = state(3, "b", "1");
        ((List<Map<String, Object>>) edited.get("messages")).get(0).put("text", "changed");
        assertTrue(encoder.encode(edited).contains("\"mode\":\"replace\""));
    }
}
