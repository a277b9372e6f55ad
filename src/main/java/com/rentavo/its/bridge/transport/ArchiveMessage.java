/*
 * One chat line from a room's history: who sent it, its text and when it was sent, in epoch
 * milliseconds. Transports build these for archive replies and conversations merge them into the
 * transcript.
 */
package com.rentavo.its.bridge.transport;

/**
 * Immutable archived chat message.
 */
public final class ArchiveMessage {

    public final String sender;
    public final String text;
    public final long timestamp;

    public ArchiveMessage(String sender, String text, long timestamp) {
        this.sender = sender;
        this.text = text;
        this.timestamp = timestamp;
    }

}
