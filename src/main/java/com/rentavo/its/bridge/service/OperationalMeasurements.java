/*
 * Counts named events and records per-name latency samples under one lock, and reports both as
 * nested maps. Counters are capped at 64 names and timing labels at 32. Once a cap is reached, new
 * names are silently ignored while existing ones keep updating. Each timing label keeps its newest
 * 512 samples in a ring buffer, from which snapshot derives nearest-rank percentiles.
 */
package com.rentavo.its.bridge.service;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded counters and rolling timing windows, keyed by label.
 */
public final class OperationalMeasurements {

    private final Map<String, Long> counters = new LinkedHashMap<>();
    private final Map<String, TimingWindow> timings = new LinkedHashMap<>();

    public synchronized void increment(String name) {
        if (!counters.containsKey(name) && counters.size() >= 64) {
            return;
        }
        counters.put(name, counters.getOrDefault(name, 0L) + 1);
    }

    public synchronized void observe(String name, long nanoseconds) {
        TimingWindow window = timings.get(name);
        if (window == null) {
            if (timings.size() >= 32) {
                return;
            }
            window = new TimingWindow();
            timings.put(name, window);
        }
        // Negative durations are clamped to zero before the conversion to milliseconds; for
        // example, 2500000 ns becomes 2.5.
        window.add(Math.max(0L, nanoseconds) / 1_000_000.0);
    }

    public synchronized Map<String, Object> snapshot() {
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, Object> windows = new LinkedHashMap<>();
        for (Map.Entry<String, TimingWindow> entry : timings.entrySet()) {
            windows.put(entry.getKey(), entry.getValue().snapshot());
        }
        // Copied so the returned snapshot does not change as counting goes on.
        values.put("counters", new LinkedHashMap<>(counters));
        values.put("timingsMillis", windows);
        values.put("timingScope",
                "Most recent 512 operations per label; backend work/queue occupancy, not peer delivery");
        return values;
    }

    private static final class TimingWindow {
        private final double[] samples = new double[512];
        private int next;
        private int used;
        private long total;

        void add(double millis) {
            samples[next] = millis;
            next = (next + 1) % samples.length;
            used = Math.min(used + 1, samples.length);
            total++;
        }

        Map<String, Object> snapshot() {
            // Until the ring wraps, the filled slots are exactly indexes 0 to used-1. After
            // wrapping, used is 512 and every slot is filled. Slot order does not matter because
            // the copy is sorted.
            double[] window = Arrays.copyOf(samples, used);
            Arrays.sort(window);
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("totalCount", total);
            values.put("windowCount", used);
            values.put("p50", percentile(window, 0.50));
            values.put("p95", percentile(window, 0.95));
            values.put("p99", percentile(window, 0.99));
            return values;
        }

        double percentile(double[] window, double fraction) {
            if (window.length == 0) {
                return 0;
            }
            // Nearest-rank percentile: with 10 samples, p95 takes index ceil(9.5)-1 = 9, the
            // maximum. With 512 samples it takes index 486.
            int rank = Math.max(0, (int) Math.ceil(window.length * fraction) - 1);
            return window[rank];
        }
    }
}
