/*
 * Loads a properties catalog of finished load tests and converts it into a list of validated
 * records for display. The tests key lists record ids separated by pipes. Each id's fields sit
 * under keys that start with "test.", then the id and a dot. Each snapshot rereads the file.
 * Validation is all-or-nothing: any missing, oversized or malformed field, or an unreadable file,
 * makes the whole result UNAVAILABLE with an empty record list.
 */
package com.rentavo.its.bridge.service;

import com.rentavo.its.bridge.config.BridgeConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reads a bounded, validated catalog of completed load test results.
 */
public final class PublishedLoadTests {
    /**
     * Upper bound on the catalog size, 256 KiB.
     */
    private static final int MAX_BYTES = 256 * 1024;
    private final Path catalog;

    public PublishedLoadTests(BridgeConfiguration configuration) {
        String configured = configuration.values
                .getProperty("monitoring.testResultsFile", "").trim();
        // Null when monitoring.testResultsFile is blank; a relative value is resolved against the
        // configuration file's directory.
        catalog = configured.isEmpty() ? null
                : configuration.file.getParent().resolve(configured).normalize();
    }

    public Map<String, Object> snapshot() {
        Map<String, Object> result = new LinkedHashMap<>();
        // Starts empty so that every result that is not AVAILABLE still carries a records key.
        result.put("records", Collections.emptyList());
        if (catalog == null) {
            result.put("status", "NOT_CONFIGURED");
            return result;
        }
        try {
            // A file that is configured but missing fails here and reports UNAVAILABLE, not
            // NOT_CONFIGURED.
            Properties fields = readBoundedCatalog();
            // Java's split drops trailing empty strings, so "a|b|" yields two ids. An empty id
            // between two pipes fails the id pattern below.
            String[] ids = required(fields, "tests", 4096).split("\\|");
            // At most 50 tests; more than that fails the whole catalog.
            if (ids.length > 50) {
                throw new IOException("Catalog limit");
            }
            List<Map<String, Object>> records = new ArrayList<>();
            for (String id : ids) {
                if (!id.matches("[A-Za-z0-9-]{1,64}")) {
                    throw new IOException("Invalid catalog identity");
                }
                String prefix = "test." + id + ".";
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("id", id);
                record.put("label", required(fields, prefix + "label", 120));
                String mode = required(fields, prefix + "mode", 16);
                if (!mode.equals("synthetic") && !mode.equals("native")) {
                    throw new IOException("Invalid test mode");
                }
                String outcome = required(fields, prefix + "result", 16);
                if (!outcome.equals("PASS") && !outcome.equals("FAIL")
                        && !outcome.equals("INTERRUPTED")) {
                    throw new IOException("Unknown terminal test outcome");
                }
                String outcomeNote = fields.getProperty(
                        prefix + "outcomeNote", "").trim();
                // A note is optional for PASS but required, up to 240 characters, for FAIL and
                // INTERRUPTED.
                if (outcomeNote.length() > 240 || (!outcome.equals("PASS")
                        && outcomeNote.isEmpty())) {
                    throw new IOException("Terminal test outcome requires a bounded explanation");
                }
                String completedAt = required(fields, prefix + "completedAt", 64);
                // Parsed only to reject text that is not an ISO instant; the original text is what
                // gets stored.
                Instant.parse(completedAt);
                String evidenceIdentity = required(
                        fields, prefix + "evidenceSHA256", 64);
                // Requires exactly 64 hexadecimal characters, in either case.
                if (!evidenceIdentity.matches("[a-fA-F0-9]{64}")) {
                    throw new IOException("Missing evidence identity");
                }
                String measurement = required(fields,
                        prefix + "latencyKind", 32);
                if (!measurement.equals("live-receipt")
                        && !measurement.equals("all-peer-verification")) {
                    throw new IOException("Unknown latency measurement");
                }
                record.put("mode", mode);
                record.put("result", outcome);
                record.put("outcomeNote", outcomeNote);
                record.put("completedAt", completedAt);
                record.put("evidenceSHA256", evidenceIdentity);
                // Build and environment are only length-checked, up to 64 and 80 characters.
                record.put("build", required(fields, prefix + "build", 64));
                record.put("environment", required(
                        fields, prefix + "environment", 80));
                record.put("latencyKind", measurement);
                record.put("users", count(fields, prefix + "users"));
                record.put("rooms", count(fields, prefix + "rooms"));
                record.put("messages", count(fields, prefix + "messages"));
                // durationSeconds and p95Millis are required; messagesPerSecond may be absent and
                // is then stored as null.
                record.put("durationSeconds",
                        numeric(fields, prefix + "durationSeconds", true));
                record.put("messagesPerSecond",
                        numeric(fields, prefix + "messagesPerSecond", false));
                record.put("p95Millis",
                        numeric(fields, prefix + "p95Millis", true));
                records.add(record);
            }
            // Records are published only after every id validates, so one bad record hides all of
            // them.
            result.put("records", records);
            result.put("status", "AVAILABLE");
        } catch (Exception exception) {
            result.put("status", "UNAVAILABLE");
        }
        return result;
    }

    private Properties readBoundedCatalog() throws IOException {
        ByteArrayOutputStream bounded = new ByteArrayOutputStream();
        try (InputStream input = Files.newInputStream(catalog)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Rejects the file as soon as the accumulated size would exceed MAX_BYTES, before
                // any properties are loaded.
                if (bounded.size() + read > MAX_BYTES) {
                    throw new IOException("Catalog too large");
                }
                bounded.write(buffer, 0, read);
            }
        }
        Properties fields = new Properties();
        fields.load(new ByteArrayInputStream(bounded.toByteArray()));
        return fields;
    }

    /**
     * Trims the value and throws for absent or empty text, or text longer than the maximum; the
     * caller turns that into UNAVAILABLE.
     */
    private static String required(Properties fields, String key, int maximum)
            throws IOException {
        String value = fields.getProperty(key, "").trim();
        if (value.isEmpty() || value.length() > maximum) {
            throw new IOException("Invalid test field");
        }
        return value;
    }

    /**
     * Accepts only whole numbers within the numeric range: 12.0 becomes 12, while 12.5 throws.
     */
    private static long count(Properties fields, String key) throws IOException {
        double value = numeric(fields, key, true);
        if (value != Math.rint(value)) {
            throw new IOException("Invalid count field");
        }
        return (long) value;
    }

    /**
     * Returns null only for an absent or blank optional value. A blank required value falls
     * through to parseDouble on the empty string, which throws and becomes an IOException. Values
     * must be finite and between 0 and one billion.
     */
    private static Double numeric(Properties fields, String key, boolean required)
            throws IOException {
        String value = fields.getProperty(key, "").trim();
        if (value.isEmpty()) {
            if (!required) {
                return null;
            }
        }
        try {
            double number = Double.parseDouble(value);
            if (!Double.isFinite(number) || number < 0
                    || number > 1_000_000_000.0) {
                throw new NumberFormatException();
            }
            return number;
        } catch (NumberFormatException exception) {
            throw new IOException("Invalid numeric test field");
        }
    }
}
