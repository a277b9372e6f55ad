/*
 * Pulls selected values out of three telemetry maps into a fixed set of named current readings.
 * Across calls, it keeps the largest value seen for each name. Each observe call reads nested
 * entries by key path, updates the shared peak map, and returns both the current readings and a
 * copy of the peaks. Every caller that observes through the same instance adds to the same peaks.
 */
package com.rentavo.its.bridge.service;

import java.util.LinkedHashMap;
import java.util.Map;

/** Current values and running peaks for selected telemetry fields. */
public final class AdminHighWaterMarks {
    /** Highest finite value seen per field, in first-seen order. */
    private final Map<String, Number> peaks = new LinkedHashMap<>();

    /**
     * Returns "current", which holds every name even when its reading is null, and "peak", a copy
     * that later calls do not change. The method is not synchronized itself, so the peak map stays
     * consistent only while calls are serialized, as the monitor's synchronized methods do.
     */
    public Map<String, Object> observe(Map<String, Object> metrics,
                                       Map<String, Object> load,
                                       Map<String, Object> rates) {
        Map<String, Number> current = new LinkedHashMap<>();
        current.put("users", read(load, "signedInUsers"));
        current.put("sessions", read(load, "browserSessions"));
        current.put("rooms", read(load, "activeRooms"));
        current.put("memberships", read(load, "roomMemberships"));
        current.put("threads", read(metrics, "jvmThreads"));
        current.put("heapBytes", read(metrics, "heapUsedBytes"));
        current.put("heapCommittedBytes", read(metrics, "heapCommittedBytes"));
        current.put("cpuHostPercent", read(rates, "cpuHostPercent"));
        current.put("submittedPerSecond", read(rates, "submittedMessagesPerSecond"));
        // Deep paths walk nested maps: here operations, then timingsMillis, then the send.work
        // window, then its p95 entry. A missing level at any point gives null.
        current.put("sendP95Millis", read(metrics, "operations", "timingsMillis",
                "send.work", "p95"));
        current.put("lifecycleActive", read(metrics, "operationPools",
                "activeLifecycleOperations"));
        current.put("lifecycleQueue", read(metrics, "operationPools",
                "queuedLifecycleOperations"));
        current.put("messageActive", read(metrics, "operationPools",
                "activeMessageOperations"));
        current.put("messageQueue", read(metrics, "operationPools",
                "queuedMessageOperations"));
        current.put("encodingActive", read(metrics, "eventEncoding", "active"));
        current.put("encodingQueue", read(metrics, "eventEncoding", "queued"));
        current.put("cleanupQueue", read(metrics, "queuedCleanup"));
        current.put("closingSessions", read(metrics, "closingSessions"));
        current.put("loginP95Millis", read(metrics, "operations", "timingsMillis", "login.work", "p95"));
        current.put("archiveP95Millis", read(metrics, "operations", "timingsMillis",
                "archive.load", "p95"));
        current.put("httpRejections", read(metrics, "rejectedHttpRequests"));
        current.put("slowDisconnects", read(metrics, "slowClientDisconnects"));
        current.put("directoryHttpActive", read(metrics, "directoryHttp",
                "activeRequests"));
        current.put("directoryCatalogP95Millis", read(metrics, "directoryHttp",
                "timingsMillis", "http.catalog.work", "p95"));
        current.put("directoryEntryP95Millis", read(metrics, "directoryHttp",
                "timingsMillis", "http.authorize.work", "p95"));
        current.put("directoryCheckP95Millis", read(metrics, "directoryHttp",
                "timingsMillis", "http.check.work", "p95"));
        current.put("directoryHttpFailures", read(metrics, "directoryHttp",
                "counters", "http.failure"));
        current.put("directoryHttpDenials", read(metrics, "directoryHttp",
                "counters", "http.authorizationRejected"));
        current.put("directoryPasswordDenials", read(metrics, "directoryHttp",
                "counters", "http.passwordRejected"));
        current.put("directoryHttpAdmissionRejected", read(metrics,
                "directoryHttp", "counters", "http.admissionRejected"));
        // A null reading never lowers or removes a peak, and the first non-null reading seeds it.
        // Comparison uses doubleValue, so Long and Double readings compare by size, and the stored
        // peak keeps the type of the larger value.
        for (Map.Entry<String, Number> entry : current.entrySet()) {
            Number value = entry.getValue();
            Number highest = peaks.get(entry.getKey());
            if (value != null && (highest == null
                                  || value.doubleValue() > highest.doubleValue())) {
                peaks.put(entry.getKey(), value);
            }
        }
        // The directory HTTP metrics report their own peak of active requests, which can catch
        // bursts between two observations. It raises the directoryHttpActive peak when larger.
        // Example: current 3, reported peak 9 and stored peak 5 give a new peak of 9.
        Number directoryActivePeak = read(metrics, "directoryHttp",
                "peakActiveRequests");
        Number highestDirectoryActive = peaks.get("directoryHttpActive");
        if (directoryActivePeak != null && (highestDirectoryActive == null
                || directoryActivePeak.doubleValue()
                > highestDirectoryActive.doubleValue())) {
            peaks.put("directoryHttpActive", directoryActivePeak);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("current", current);
        // Copied so callers cannot change the running peaks through the returned map.
        result.put("peak", new LinkedHashMap<>(peaks));
        return result;
    }

    /**
     * Follows each key in turn through nested maps. Returns null if a level is not a map, a key is
     * missing, or the final value is not a finite number, so NaN and infinities never become
     * current values or peaks.
     */
    private static Number read(Map<String, Object> root, String... path) {
        Object value = root;
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value instanceof Number && Double.isFinite(
                ((Number) value).doubleValue()) ? (Number) value : null;
    }
}
