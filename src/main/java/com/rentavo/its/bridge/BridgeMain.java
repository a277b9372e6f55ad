/*
 * Parses a two-argument command line, loads the properties file into a BridgeConfiguration, and
 * then either stops after validation, runs a one-shot directory preflight, or starts the
 * long-running service. For the service it builds the room directory and a transport factory
 * chosen by transport mode, hands both to a SessionRegistry, and exposes the registry through
 * BridgeHttpServer. The listener-failure path and the shutdown hook release resources in the same
 * order: server, registry, directory, load hub, then logs. The main thread then waits on a latch
 * that only the shutdown hook releases, while one scheduled thread logs registry health every
 * minute.
 */
package com.rentavo.its.bridge;

import com.rentavo.its.bridge.config.BridgeConfiguration;
import com.rentavo.its.bridge.config.BridgeLogging;
import com.rentavo.its.bridge.directory.ConfiguredRoomDirectory;
import com.rentavo.its.bridge.directory.DominoRoomDirectory;
import com.rentavo.its.bridge.directory.HttpRoomDirectory;
import com.rentavo.its.bridge.directory.LoadTestRoomDirectory;
import com.rentavo.its.bridge.directory.RoomDirectory;
import com.rentavo.its.bridge.directory.SnapshotRoomDirectory;
import com.rentavo.its.bridge.http.BridgeHttpServer;
import com.rentavo.its.bridge.service.SessionRegistry;
import com.rentavo.its.bridge.transport.ChatTransport;
import com.rentavo.its.bridge.transport.DemoChatTransport;
import com.rentavo.its.bridge.transport.LoadTestChatTransport;
import com.rentavo.its.bridge.transport.SametimeChatTransport;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public final class BridgeMain {
    public static void main(String[] args) throws Exception {
        // Exactly two arguments are required, the mode flag and the properties path, and anything
        // else fails before any file is read.
        if (args.length != 2) {
            throw new IllegalArgumentException("Usage: BridgeMain --config|--check-config|--check-directory <bridge.properties>");
        }
        final boolean config = args[0].equals("--config");
        final boolean checkConfig = args[0].equals("--check-config");
        final boolean checkDirectory = args[0].equals("--check-directory");
        if (!config && !checkConfig && !checkDirectory) {
            throw new IllegalArgumentException("Usage: BridgeMain --config|--check-config|--check-directory <bridge.properties>");
        }
        // The constructor performs all validation, so --check-config passes only if this line
        // returns without throwing, and nothing further is started for that flag.
        final BridgeConfiguration configuration =
            new BridgeConfiguration(Paths.get(args[1]));
        if (checkConfig) {
            System.out.println("PASS: configuration valid; no listener or external connector started.");
            return;
        }
        if (checkDirectory) {
            verifyConfiguredDirectory(configuration);
            return;
        }
        // The file handler is attached only in service mode and before the startup event, so the
        // check flags never create log files and the startup line reaches the rotating file.
        final BridgeLogging logs = new BridgeLogging(configuration);
        BridgeLogging.LOG.info("event=startup version=" + BridgeConfiguration.VERSION
            + " mode=" + configuration.mode
            + " origin=" + configuration.getBrowserOrigin()
            + " sessionLimit=" + configuration.maxSessions);
        final RoomDirectory directory = createRoomDirectory(configuration);
        // Both hubs are created in every mode, but only load mode's factory uses loadHub and only
        // demo mode's factory uses hub; loadHub is still closed on every teardown path.
        final DemoChatTransport.Hub hub = new DemoChatTransport.Hub();
        final LoadTestChatTransport.Hub loadHub =
            new LoadTestChatTransport.Hub(
                configuration.syntheticSeedMessages);
        final Function<ChatTransport.Listener, ChatTransport> transportFactory =
            createTransportFactory(configuration, hub, loadHub);
        final SessionRegistry registry =
            new SessionRegistry(configuration, directory, transportFactory);
        final BridgeHttpServer server;
        // If construction fails no listener exists yet, so only the registry, directory and load
        // hub are released before rethrowing.
        try {
            server = new BridgeHttpServer(configuration, registry);
        } catch (Exception e) {
            registry.close();
            directory.close();
            loadHub.close();
            throw e;
        }
        try {
            server.startListening();
        } catch (Exception e) {
            server.close();
            registry.close(); directory.close(); loadHub.close();
            BridgeLogging.LOG.severe("event=listener-start-failed failure="
                + e.getClass().getSimpleName());
            logs.close();
            throw e;
        }
        // Count of one keeps main blocked until the shutdown hook calls countDown.
        final CountDownLatch shutdown = new CountDownLatch(1);
        final ScheduledExecutorService health =
            Executors.newSingleThreadScheduledExecutor();
        // The first health line comes after 60 seconds, then 60 seconds after each run finishes,
        // so a slow registry call delays later runs instead of stacking them.
        health.scheduleWithFixedDelay(() -> logRegistryHealth(registry),
            60, 60, TimeUnit.SECONDS);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Health logging stops first so no health line reads a registry that is closing, and
            // logs close last so shutdown-complete is still written.
            health.shutdownNow();
            server.close();
            registry.close();
            directory.close();
            loadHub.close();
            BridgeLogging.LOG.info("event=shutdown-complete");
            logs.close(); shutdown.countDown();
        }, "its-bridge-shutdown"));
        System.out.println("ITS Browser Bridge " + BridgeConfiguration.VERSION
            + " | mode=" + configuration.mode
            + " | " + configuration.getBrowserOrigin());
        shutdown.await();
    }

    /**
     * Load mode always gets the synthetic directory whatever directory.provider says; otherwise
     * the provider defaults to configured, and the configured directory receives true only in demo
     * mode.
     */
    static RoomDirectory createRoomDirectory(BridgeConfiguration cfg)
            throws Exception {
        if (cfg.mode.equals("load")) {
            return new LoadTestRoomDirectory(cfg.syntheticRoomCount);
        }
        String provider = cfg.values.getProperty("directory.provider", "configured");
        if (provider.equals("domino")) {
            return new DominoRoomDirectory(cfg);
        }
        if (provider.equals("http")) {
            return new HttpRoomDirectory(cfg);
        }
        if (provider.equals("snapshot")) {
            return new SnapshotRoomDirectory(cfg);
        }
        return new ConfiguredRoomDirectory(cfg.roomCatalog, cfg.mode.equals("demo"));
    }

    /**
     * Returns a factory instead of a transport so the registry can create one transport per
     * listener; load and demo transports share the hub passed in, while Sametime transports get
     * only the configuration.
     */
    static Function<ChatTransport.Listener, ChatTransport>
            createTransportFactory(BridgeConfiguration cfg,
                                   final DemoChatTransport.Hub hub,
                                   final LoadTestChatTransport.Hub loadHub) {
        if (cfg.mode.equals("load")) {
            return listener -> new LoadTestChatTransport(loadHub, listener);
        }
        if (cfg.mode.equals("demo")) {
            return listener -> new DemoChatTransport(hub, listener);
        }
        return listener -> new SametimeChatTransport(cfg, listener);
    }

    private static void verifyConfiguredDirectory(BridgeConfiguration cfg)
            throws Exception {
        // The preflight is accepted only for sametime mode with the domino provider; it builds the
        // directory, requires isReady, and closes it through try-with-resources without creating a
        // registry or server.
        boolean nativeProfile = cfg.mode.equals("sametime")
            && cfg.values.getProperty("directory.provider", "configured")
                .equals("domino");
        if (!nativeProfile) {
            throw new IllegalArgumentException("Directory preflight requires the explicit Domino/native profile");
        }
        try (RoomDirectory d = createRoomDirectory(cfg)) {
            if (!d.isReady()) {
                throw new IOException("Guarded Domino directory is not ready");
            }
            System.out.println("PASS: guarded Domino identity, replica and room reads; no listener or Sametime user session started.");
        }
    }

    /**
     * Five registry counters are read into one key=value line at INFO level for the periodic
     * health log.
     */
    private static void logRegistryHealth(SessionRegistry registry) {
        String line = "event=health"
            + " directoryReady=" + registry.isDirectoryReady()
            + " sessions=" + registry.getActiveSessionCount()
            + " closing=" + registry.getClosingSessionCount()
            + " queuedOperations=" + registry.getQueuedOperationCount()
            + " queuedCleanup=" + registry.getQueuedCleanupCount();
        BridgeLogging.LOG.info(line);
    }
}
