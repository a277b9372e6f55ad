/*
 * Attaches a size-rotating file handler to the shared bridge logger for the lifetime of one
 * instance, and close detaches it again. The log directory is resolved against the configuration
 * file's folder and created if absent, and append mode lets restarts continue the existing files.
 */
package com.rentavo.its.bridge.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** Rotating file diagnostics for the bridge service. */
public final class BridgeLogging implements AutoCloseable {
    /**
     * Shared by the whole bridge; the constructor raises its level to INFO and adds the file
     * handler.
     */
    public static final Logger LOG = Logger.getLogger("com.rentavo.its.bridge");
    private final FileHandler fileHandler;

    public BridgeLogging(BridgeConfiguration cfg) throws IOException {
        Path directory = cfg.file.getParent().resolve(cfg.values.getProperty("logging.directory", "logs")).normalize();
        int size = readBoundedSetting(cfg, "logging.fileBytes", 10 * 1024 * 1024, 65536, 100 * 1024 * 1024);
        int count = readBoundedSetting(cfg, "logging.fileCount", 5, 2, 20);
        Files.createDirectories(directory);
        String pattern = directory.resolve("bridge-%g.log").toString();
        // %g becomes the generation number, so files run from bridge-0.log upward; defaults of 10
        // MiB and 5 files cap disk use near 50 MiB.
        fileHandler = new FileHandler(pattern, size, count, true);
        fileHandler.setFormatter(new SimpleFormatter());
        LOG.setLevel(Level.INFO); LOG.addHandler(fileHandler);
    }

    /**
     * Non-numeric or out-of-range values become an IOException naming the key.
     */
    private static int readBoundedSetting(BridgeConfiguration cfg, String key, int fallback, int minimum, int maximum) throws IOException {
        try {
            final int value = Integer.parseInt(cfg.values.getProperty(key, String.valueOf(fallback)));
            if (value < minimum || value > maximum) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException e) {
            throw new IOException("Invalid setting: " + key);
        }
    }

    /**
     * The handler is removed before closing so later log calls never reach a closed handler.
     */
    @Override public void close() { LOG.removeHandler(fileHandler); fileHandler.close(); }
}
