/*
 * Reads a small properties file that a running load test writes, and turns it into a status map
 * for monitoring. The constructor fixes the file location once. Each snapshot call rereads the
 * file, so callers always see the latest progress. A blank setting or a missing file gives
 * NOT_RUNNING. Any read, size, parse or range failure gives only UNAVAILABLE, and RUNNING progress
 * with an old timestamp becomes STALE.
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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Bounded reader for the progress file of a running load test.
 * Malformed files are reported as unavailable; outdated running progress as stale.
 */
public final class ActiveLoadTest {
    /**
     * Null when monitoring.activeTestFile is blank; otherwise resolved against the directory that
     * holds the configuration file.
     */
    private final Path file;

    public ActiveLoadTest(BridgeConfiguration configuration) {
        String configured = configuration.values
                .getProperty("monitoring.activeTestFile", "").trim();
        file = configured.isEmpty()
                ? null
                : configuration.file.getParent().resolve(configured).normalize();
    }

    public Map<String, Object> snapshot() {
        Map<String, Object> result = new LinkedHashMap<>();
        // Put first so the key keeps its first position in the ordered map when the final status
        // overwrites it below.
        result.put("status", "NOT_RUNNING");
        if (file == null || !Files.exists(file)) {
            return result;
        }
        try {
            ByteArrayOutputStream bounded = new ByteArrayOutputStream();
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the file at 8192 bytes; a single extra byte throws, and the catch turns
                    // that into UNAVAILABLE.
                    if (bounded.size() + read > 8192) {
                        throw new IOException("Progress limit");
                    }
                    bounded.write(buffer, 0, read);
                }
            }
            Properties fields = new Properties();
            fields.load(new ByteArrayInputStream(bounded.toByteArray()));
            String status = fields.getProperty("status", "");
            if (!Arrays.asList("RUNNING", "PASS", "FAIL").contains(status)) {
                throw new IOException("Invalid status");
            }
            String stage = fields.getProperty("stage", "");
            if (!stage.matches("[A-Za-z0-9 _/-]{1,100}")) {
                throw new IOException("Invalid stage");
            }
            Instant updated = Instant.parse(fields.getProperty("updatedAt", ""));
            long ageMillis = System.currentTimeMillis() - updated.toEpochMilli();
            // A timestamp more than 30 seconds in the future marks any status stale. A past
            // timestamp only matters for RUNNING, so PASS and FAIL stay as written. Example:
            // RUNNING updated 45 seconds ago gives an age of 45000 and the status STALE.
            if (ageMillis < -30_000 || (status.equals("RUNNING") && ageMillis > 30_000)) {
                status = "STALE";
            }
            for (String name : new String[]{"users", "targetUsers", "rooms",
                    "memberships", "messages", "peerReceipts", "errors", "p95Millis"}) {
                // Every listed field is required, because a missing key parses the empty string
                // and throws. Values must lie between 0 and one billion.
                double value = Double.parseDouble(fields.getProperty(name, ""));
                if (!Double.isFinite(value) || value < 0 || value > 1_000_000_000.0) {
                    throw new IOException("Invalid progress value");
                }
                result.put(name, value);
            }
            result.put("updatedAt", updated.toString());
            result.put("stage", stage);
            result.put("status", status);
            return result;
        } catch (Exception exception) {
            // Clearing drops counters that were already added, so a failed read never mixes
            // partial progress with the UNAVAILABLE status.
            result.clear();
            result.put("status", "UNAVAILABLE");
            return result;
        }
    }
}
