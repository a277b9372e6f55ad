/*
 * Samples process telemetry on a fixed-delay background thread and adds load, JVM, GC and rate
 * data. It keeps a bounded in-memory history and appends each sample as one JSON line to rotating
 * files. The constructor validates settings, opens the files and schedules the first collection at
 * once. Collection, overview reads and file closing share the instance lock, so the history, the
 * previous sample and the peak tracker are touched by one thread at a time. Rates need a previous
 * sample, so the first sample after start has an empty rate map.
 */
package com.rentavo.its.bridge.service;

import com.rentavo.its.bridge.config.BridgeConfiguration;
import com.rentavo.its.bridge.http.Json;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Periodic telemetry collector. It keeps a bounded in-memory history of
 * samples and stores newline-delimited JSON in size-rotated files.
 */
public final class PerformanceMonitor implements AutoCloseable {

    /**
     * Each collection copies this map as the base of its sample; nested operations and
     * eventEncoding sections are read from it when present.
     */
    private final Supplier<Map<String, Object>> metricSource;
    private final Supplier<Map<String, Object>> loadSource;
    private final ScheduledExecutorService sampler =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Once the size passes historyLimit, the oldest samples are dropped from the front. Guarded by
     * the instance lock.
     */
    private final Deque<Map<String, Object>> history =
            new ArrayDeque<>();
    private final FileHandler output;
    private final String bootId = UUID.randomUUID().toString();
    private final AdminHighWaterMarks highWaterMarks = new AdminHighWaterMarks();
    private final String mode;
    private final int intervalSeconds;
    private final int historyLimit;
    /**
     * The last stored sample and its monotonic timestamp, used as the baseline for per-second
     * rates.
     */
    private Map<String, Object> previous;
    private long previousNanos;
    /**
     * Volatile because the logging error manager can set it outside the instance lock.
     */
    private volatile String persistenceError = "";
    private String lastCollectionError = "";

    public PerformanceMonitor(BridgeConfiguration configuration,
                              Supplier<Map<String, Object>> metricSource,
                              Supplier<Map<String, Object>> loadSource) throws IOException {
        this.metricSource = metricSource;
        this.loadSource = loadSource;
        this.mode = configuration.mode;
        // Each setting must parse as an integer within its bounds. Otherwise construction fails
        // with an IOException that names the key.
        this.intervalSeconds = setting(configuration,
                "monitoring.sampleSeconds", 10, 2, 60);
        this.historyLimit = setting(configuration,
                "monitoring.historySamples", 360, 12, 3600);
        int fileBytes = setting(configuration, "monitoring.fileBytes",
                8 * 1024 * 1024, 1024 * 1024, 64 * 1024 * 1024);
        int fileCount = setting(configuration, "monitoring.fileCount",
                8, 2, 32);
        // Telemetry goes into a performance subfolder of logging.directory, resolved against the
        // configuration file's directory.
        Path directory = configuration.file.getParent().resolve(configuration.values
                .getProperty("logging.directory", "logs"))
                .resolve("performance").normalize();
        Files.createDirectories(directory);
        // Rotates through up to fileCount generations of about fileBytes each, numbered in place
        // of %g. Existing files are appended to across restarts.
        output = new FileHandler(
                directory.resolve("performance-%g.jsonl").toString(),
                fileBytes, fileCount, true);
        output.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                // Writes the raw JSON message and a newline with no logging prefix, so each line
                // holds one JSON object.
                return record.getMessage() + "\n";
            }
        });
        output.setErrorManager(new ErrorManager() {
            @Override
            public void error(String message, Exception exception, int code) {
                // Only the code is kept; the message and the exception are discarded.
                persistenceError = "Telemetry storage failure (code " + code + ")";
            }
        });
        // With a fixed delay, the next run starts intervalSeconds after the previous one ends, so
        // slow collections never overlap.
        sampler.scheduleWithFixedDelay(this::collectSafely, 0,
                intervalSeconds, TimeUnit.SECONDS);
    }

    private static int setting(BridgeConfiguration configuration, String key,
                               int defaultValue, int minimum, int maximum)
            throws IOException {
        try {
            int value = Integer.parseInt(configuration.values.getProperty(
                    key, String.valueOf(defaultValue)));
            if (value < minimum || value > maximum) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new IOException("Invalid setting: " + key);
        }
    }

    /**
     * A scheduled task that throws is not run again. Catching here keeps sampling alive, and the
     * recorded class name lets overview report the failure.
     */
    private void collectSafely() {
        try {
            collect();
        } catch (Exception exception) {
            synchronized (this) {
                lastCollectionError = exception.getClass().getSimpleName();
            }
        }
    }

    public synchronized void collect() {
        long nanos = System.nanoTime();
        long millis = System.currentTimeMillis();
        // Copied so the fields added below do not change the source's map.
        Map<String, Object> sample = new LinkedHashMap<>(metricSource.get());
        Map<String, Object> load = loadSource.get();
        for (String field : Arrays.asList("signedInUsers", "recentlyActiveUsers",
                "anonymousSessions", "activeRooms", "roomMemberships",
                "activityWindowSeconds")) {
            sample.put(field, load.get(field));
        }
        sample.put("observedAt", Instant.ofEpochMilli(millis).toString());
        sample.put("observedMillis", millis);
        sample.put("build", BridgeConfiguration.VERSION);
        sample.put("mode", mode);
        sample.put("bootId", bootId);
        sample.put("logicalProcessors", Runtime.getRuntime().availableProcessors());
        sample.put("uptimeMillis",
                ManagementFactory.getRuntimeMXBean().getUptime());
        sample.put("heapMaxBytes",
                ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax());
        long collected = 0;
        long collectionMillis = 0;
        List<Object> collectors = new ArrayList<>();
        for (GarbageCollectorMXBean collector :
                ManagementFactory.getGarbageCollectorMXBeans()) {
            collected += Math.max(0L, collector.getCollectionCount());
            collectionMillis += Math.max(0L, collector.getCollectionTime());
            collectors.add(Json.createObject("name", collector.getName(),
                    "collections", collector.getCollectionCount(),
                    "millis", collector.getCollectionTime()));
        }
        sample.put("gcCollectors", collectors);
        sample.put("gcCollections", collected);
        sample.put("gcMillis", collectionMillis);

        Map<String, Object> rates = new LinkedHashMap<>();
        // Needs a baseline and a strictly later nanoTime, which also rules out dividing by zero.
        if (previous != null && nanos > previousNanos) {
            double seconds = (nanos - previousNanos) / 1_000_000_000.0;
            rates.put("eventBytesPerSecond",
                    delta(sample, previous, "eventBytes") / seconds);
            rates.put("eventFramesPerSecond",
                    delta(sample, previous, "eventFrames") / seconds);
            rates.put("submittedMessagesPerSecond",
                    (counter(sample, "messages.submitted")
                            - counter(previous, "messages.submitted")) / seconds);
            rates.put("inboundDeliveriesPerSecond",
                    (counter(sample, "messages.inboundDeliveries")
                            - counter(previous, "messages.inboundDeliveries")) / seconds);
            // CPU nanoseconds divided by elapsed seconds times 1e7 gives percent of one core: 5e9
            // ns over 10 s gives 50. Dividing by the processor count gives percent of the whole
            // host, which is 6.25 on eight processors.
            double cpuCorePercent = delta(sample, previous, "processCpuNanos")
                    / (seconds * 10_000_000.0);
            rates.put("cpuCorePercent", cpuCorePercent);
            rates.put("cpuHostPercent", cpuCorePercent
                    / Runtime.getRuntime().availableProcessors());
            // GC milliseconds divided by seconds times 10 gives a percentage of wall time: 500 ms
            // in 10 s gives 5.
            rates.put("gcTimePercent",
                    delta(sample, previous, "gcMillis") / (seconds * 10.0));
        }
        sample.put("rates", rates);
        // Feeds this sample into the shared peak tracker and stores only the peak map; the
        // tracker's current readings are not kept in the sample.
        sample.put("peaks", highWaterMarks
                .observe(sample, load, rates).get("peak"));

        List<String> signals = new ArrayList<>();
        if (number(sample, "queuedOperations") > 0) {
            signals.add("Native work is queued; compare lifecycle and message pools before changing worker counts.");
        }
        if (number(sample, "queuedCleanup") > 0) {
            signals.add("Native cleanup is queued; inspect sign-out latency and retained capacity.");
        }
        // The cast expects eventEncoding to be a map; any other non-null value throws, and
        // collectSafely records the exception.
        Map<?, ?> encodingSample = (Map<?, ?>) sample.get("eventEncoding");
        if (encodingSample != null && number(encodingSample, "queued") > 0) {
            signals.add("Event encoding is queued; inspect busy rooms, history size and client count.");
        }
        if (number(rates, "cpuHostPercent") > 85) {
            signals.add("Process CPU exceeds 85% of host CPU in this interval; compare per-user delivery work.");
        }
        if (number(rates, "gcTimePercent") > 10) {
            signals.add("GC exceeded 10% of this interval; inspect heap growth and retained transcripts.");
        }
        sample.put("signals", signals);
        sample.put("collectorMillis",
                (System.nanoTime() - nanos) / 1_000_000.0);

        history.addLast(sample);
        while (history.size() > historyLimit) {
            history.removeFirst();
        }
        previous = sample;
        previousNanos = nanos;
        // Cleared before publishing, so a storage error raised during this publish stays visible
        // until the next collection.
        persistenceError = "";
        output.publish(new LogRecord(Level.INFO, Json.serialize(sample)));
        output.flush();
        // Reset only after the sample is stored and written, so an exception anywhere earlier
        // keeps the error text that collectSafely records.
        lastCollectionError = "";
    }

    private static double number(Map<?, ?> root, String key) {
        Object value = root.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static double delta(Map<String, Object> current,
                                 Map<String, Object> earlier, String key) {
        // Clamped at zero, so a value that went backwards gives a zero rate rather than a negative
        // one.
        return Math.max(0, number(current, key) - number(earlier, key));
    }

    /**
     * Returns 0 when the operations map or its counters map is absent.
     */
    private static double counter(Map<String, Object> sample, String name) {
        Map<?, ?> operations = (Map<?, ?>) sample.get("operations");
        if (operations == null) {
            return 0;
        }
        Map<?, ?> counters = (Map<?, ?>) operations.get("counters");
        return counters == null ? 0 : number(counters, name);
    }

    public synchronized Map<String, Object> overview() {
        return overview(loadSource.get());
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> overview(Map<String, Object> load) {
        Map<String, Object> liveMetrics = metricSource.get();
        Map<String, Object> liveRates = previous == null
                ? Collections.<String, Object>emptyMap()
                : (Map<String, Object>) previous.get("rates");
        Map<String, Object> pressure = highWaterMarks
                .observe(liveMetrics, load, liveRates);
        pressure.put("observedAt", Instant.now().toString());
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("pressure", pressure);
        response.put("directoryAuthority", liveMetrics.get("directoryHttp"));
        response.put("sampleSeconds", intervalSeconds);
        // A collection exception takes precedence over a storage error; an empty string means
        // neither has occurred.
        response.put("lastCollectionError", lastCollectionError.isEmpty()
                ? persistenceError : lastCollectionError);
        // The list is a new copy, but the sample maps inside it are the same objects held in the
        // history.
        response.put("history", new ArrayList<>(history));
        response.put("latest", history.isEmpty() ? Collections.emptyMap()
                : history.getLast());
        return response;
    }

    @Override
    public void close() {
        // Interrupts the sampler first, then takes the instance lock, so the handler is not closed
        // while a collection holding the lock is writing.
        sampler.shutdownNow();
        synchronized (this) {
            output.close();
        }
    }
}
