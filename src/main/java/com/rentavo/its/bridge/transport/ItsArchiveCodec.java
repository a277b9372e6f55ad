/*
 * Turns an ITS archive packet into a list of chat messages. Packets of type 1205 are first
 * inflated with a cap on expanded size, and all types are then read as UTF-8 text and scanned for
 * chat records by plain string search, not an XML parser. Each record yields sender, text and
 * timestamp, with strict size and count limits, and the result is sorted by time and trimmed to
 * the newest 1000. Every malformed or oversized input fails with IOException.
 */
package com.rentavo.its.bridge.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Parses the ITS archive XML response into bounded chat messages.
 */
public final class ItsArchiveCodec {

    private static final String RECORD_START_TAG = "<chatrec>";
    private static final String RECORD_END_TAG = "</chatrec>";
    /**
     * This 8 MiB limit applies both to the raw payload and to the inflated output.
     */
    private static final int MAX_ARCHIVE_BYTES = 8 * 1024 * 1024;
    private static final int MAX_RETAINED_MESSAGES = 1000;
    private static final int MAX_ARCHIVE_RECORDS = 20_000;

    public static boolean isArchivePacket(int packetType) {
        return packetType == 100 || packetType == 1200 || packetType == 1205;
    }

    /**
     * Decodes an archive packet into timestamp-ordered records, keeping only the most recent ones.
     *
     * @param packetType the ITS packet type
     * @param payload the complete packet payload
     * @return the oldest retained record first
     * @throws IOException for truncated, invalid, oversized, or expanded content
     */
    public static List<ArchiveMessage> decodeArchivePacket(int packetType, byte[] payload)
            throws IOException {
        if (!isArchivePacket(packetType) || payload == null || payload.length > MAX_ARCHIVE_BYTES) {
            throw new IOException("Invalid archive packet");
        }
        // Only type 1205 is treated as compressed; the other accepted types are read as is.
        byte[] xmlBytes = packetType == 1205 ? inflateBoundedArchive(payload) : payload;
        String xml = new String(xmlBytes, StandardCharsets.UTF_8);
        // Requires the opening marker anywhere and the closing marker at the trimmed end, so a
        // response cut off midway is rejected.
        if (!xml.contains("<archive>") || !xml.trim().endsWith("</archive>")) {
            throw new IOException("Incomplete archive response");
        }
        List<ArchiveMessage> parsed = new ArrayList<>();
        int cursor = 0;
        int recordCount = 0;
        while (true) {
            int start = xml.indexOf(RECORD_START_TAG, cursor);
            if (start < 0) {
                break;
            }
            int end = xml.indexOf(RECORD_END_TAG, start);
            // A start tag without a closing tag, or a 20,001st record, aborts the whole packet
            // rather than returning a partial list.
            if (end < 0 || ++recordCount > MAX_ARCHIVE_RECORDS) {
                throw new IOException("Invalid archive record count");
            }
            // The text between the previous record's end and this record's start is where the
            // numeric createtime for this record is looked up.
            String beforeRecord = xml.substring(cursor, start);
            String record = xml.substring(start, end);
            String sender = readTaggedText(record, "username");
            String text = readTaggedText(record, "imtext");
            long timestamp = readRecordTimestamp(beforeRecord, record);
            if (timestamp < 0 || sender.length() > 512 || text.length() > 65536) {
                throw new IOException("Archive record exceeds supported limits");
            }
            parsed.add(new ArchiveMessage(sender, text, timestamp));
            // Scanning resumes after the closing tag, so records never overlap and the loop always
            // moves forward.
            cursor = end + RECORD_END_TAG.length();
        }
        // An empty result is accepted only when archivesize is exactly "0"; if that tag is
        // missing, an empty archive is an error.
        boolean explicitlyEmpty = "0".equals(readTaggedText(xml, "archivesize"));
        if (parsed.isEmpty() && !explicitlyEmpty) {
            throw new IOException("Archive contained no readable chat records");
        }
        // The sort is stable, so records with equal timestamps keep their order in the packet.
        parsed.sort(Comparator.comparingLong(message -> message.timestamp));
        if (parsed.size() > MAX_RETAINED_MESSAGES) {
            // With 1500 parsed records, first is 500 and indexes 500 to 1499, the newest 1000, are
            // kept; the copy drops the older records instead of holding a view over the full list.
            int first = parsed.size() - MAX_RETAINED_MESSAGES;
            return new ArrayList<>(parsed.subList(first, parsed.size()));
        }
        return parsed;
    }

    /**
     * A numeric createtime wins; when it is absent or not a number (an empty string also fails
     * parseLong), the formatted time inside the record is parsed instead.
     */
    private static long readRecordTimestamp(String beforeRecord, String record) throws IOException {
        String numeric = readTaggedText(beforeRecord, "createtime");
        try {
            return Long.parseLong(numeric);
        } catch (NumberFormatException ignored) {
            // Fall back to the displayed record time.
        }
        String formatted = readTaggedText(record, "time");
        try {
            // A new formatter is built each call because SimpleDateFormat is not thread-safe; the
            // fixed English locale keeps day and month names parseable on any default locale.
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH)
                    .parse(formatted).getTime();
        } catch (Exception failure) {
            throw new IOException("Archive timestamp unavailable", failure);
        }
    }

    private static byte[] inflateBoundedArchive(byte[] compressed) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Zero output while not finished means the stream needs more input or a
                // dictionary, which here means truncated data.
                if (count == 0) {
                    if (inflater.finished()) {
                        break;
                    }
                    throw new IOException("Incomplete compressed archive");
                }
                // The check runs before writing, so the buffer never grows past the limit, which
                // stops small payloads that would expand enormously.
                if (output.size() + count > MAX_ARCHIVE_BYTES) {
                    throw new IOException("Archive expansion limit exceeded");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } catch (DataFormatException failure) {
            throw new IOException("Invalid compressed archive", failure);
        } finally {
            // Always releases the Inflater's native memory, including on failure.
            inflater.end();
        }
    }

    private static String readTaggedText(String xml, String tag) {
        String open = "<" + tag + ">";
        String close = "</" + tag + ">";
        // Uses the last opening tag and the first close after it: for "<a>1</a><a>2</a>" with tag
        // "a" the result is "2". A missing tag or close yields "".
        int start = xml.lastIndexOf(open);
        if (start < 0) {
            return "";
        }
        int contentStart = start + open.length();
        int end = xml.indexOf(close, contentStart);
        if (end < 0) {
            return "";
        }
        return xml.substring(contentStart, end);
    }

}
