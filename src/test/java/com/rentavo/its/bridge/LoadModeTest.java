/*
 * Load mode over TLS with a PKCS#12 keystore made here by keytool: a synthetic user signs in,
 * enters a synthetic room with its seeded history, and runs the slow-reader probe that a second
 * member of the room receives.
 */
package com.rentavo.its.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentavo.its.bridge.BridgeFixture.Browser;
import com.rentavo.its.bridge.BridgeFixture.Response;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A single test drives the bridge in load mode over TLS. It creates its own keystore in the
 * temporary folder, then trusts that keystore on the client side so the HTTPS calls can succeed.
 */
class LoadModeTest {
    @TempDir Path folder;
    BridgeFixture bridge;

    /**
     * The field is still null when the test fails before the fixture is built, for example on the
     * environment lookup or on keytool's exit code, so there is nothing to close then.
     */
    @AfterEach void stop() {
        if (bridge != null) bridge.close();
    }

    @Test void syntheticUsersUseSyntheticRoomsOverTls() throws Exception {
        // The environment variable must be set: if it is missing, getenv returns null and
        // toCharArray throws before keytool runs. The same characters are used as the keytool
        // store password and to load the keystore below.
        char[] password = System.getenv("ITS_BRIDGE_TLS_KEYSTORE_PASSWORD").toCharArray();
        Path keyStore = folder.resolve("bridge-tls.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "bridge", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", keyStore.toString(), "-storepass", new String(password)).inheritIO().start();
        // waitFor blocks until keytool exits. Any exit code other than 0 means the keystore may
        // not exist, so the test stops here.
        assertEquals(0, keytool.waitFor());
        // Three rooms with five seeded messages each. Later assertions depend on these values:
        // load-room-3 must appear in the sign-in answer, and the transcript must reach a count of
        // 5.
        bridge = new BridgeFixture(BridgeFixture.writeConfig(folder, "transport.mode=load", "tls.enabled=true",
            "tls.keyStore=bridge-tls.p12", "load.isolated=true", "load.roomCount=3", "load.seedMessages=5"));
        // The generated keystore doubles as the client's trust store. It holds only the key pair
        // keytool just made, so the client trusts that one certificate.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            trusted.load(in, password);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        // The client context is set on the fixture before browser() is called below.
        bridge.clientTls = SSLContext.getInstance("TLS");
        bridge.clientTls.init(null, trust.getTrustManagers(), null);

        Browser prober = bridge.browser();
        assertTrue(prober.signIn("load-user-0001", "local-load-only").body.contains("\"id\":\"load-room-3\""));
        // Browsers accept a cookie named with the __Host- prefix only if it is Secure, has Path=/
        // and has no Domain attribute.
        assertTrue(prober.cookie.startsWith("__Host-ITSBRIDGE_"));
        // The second session enters load-room-1 before the probe runs, so it is the member that
        // should receive the probe's line.
        Browser reader = bridge.browser();
        reader.signIn("load-user-0002", "local-load-only");
        reader.enter("load-room-1");
        Response entered = prober.enter("load-room-1");
        // The entry answer can arrive before the seeded history. Waiting until the state reports
        // all five seeded messages replaces that first answer.
        entered = prober.awaitState("\"count\":5");
        assertTrue(entered.body.contains("Synthetic earlier entry 4"), entered.body);
        // 202 means the probe is accepted and runs in the background. Waiting for busy:false waits
        // for it to finish.
        assertEquals(202, prober.post("/api/v1/load/slow-reader-probe", "roomId", "load-room-1").status);
        prober.awaitState("\"busy\":false");
        // A failed preview request counts as "not yet" rather than as a failure, so await keeps
        // polling until the probe's line shows up in the reader's preview.
        BridgeFixture.await(() -> {
            try {
                return reader.get("/api/v1/rooms/preview?roomId=load-room-1&limit=5").body
                    .contains("Synthetic slow-reader probe 999");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
