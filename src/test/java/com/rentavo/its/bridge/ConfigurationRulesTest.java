/*
 * BridgeMain --check-config on a good and a bad file, then the configuration refusals the
 * configuration and the configured room catalog make before anything starts.
 */
package com.rentavo.its.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentavo.its.bridge.config.BridgeConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ConfigurationRulesTest {
    @TempDir Path folder;

    @Test void checkConfigPassesAGoodFileAndNamesTheBadSetting() throws Exception {
        Path good = BridgeFixture.writeDemoConfig(folder);
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            BridgeMain.main(new String[] {"--check-config", good.toString()});
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().startsWith("PASS: configuration valid"), printed.toString());
        Path bad = Files.write(folder.resolve("bad.properties"), List.of("transport.mode=xmpp"));
        IOException refused = assertThrows(IOException.class,
            () -> BridgeMain.main(new String[] {"--check-config", bad.toString()}));
        assertEquals("transport.mode must be demo, sametime or load", refused.getMessage());
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "tls.enabled=yes; tls.enabled must be true or false",
        "http.port=80; Invalid setting: http.port",
        "sessions.maximum=33; Invalid setting: sessions.maximum",
        "http.publicOrigin=https://teams.example.test; A public origin requires explicit loopback proxy mode",
        "http.proxyEnabled=true|http.publicOrigin=http://teams.example.test; Proxy mode requires an explicit HTTPS public origin and tls.enabled=false",
        "http.proxyEnabled=true|http.publicOrigin=https://teams.example.test/; http.publicOrigin must be an origin without path, query or credentials",
        "tls.enabled=true; tls.keyStore is required for HTTPS",
        "rooms.catalog=; rooms.catalog is required",
        "directory.provider=domino; Domino directory requires the explicit Sametime profile",
        "directory.provider=ldap; Invalid directory.provider",
        "transport.mode=sametime; sametime.host is required",
        "transport.mode=load; Load mode requires HTTPS, load.isolated=true and no Sametime/Domino settings",
        "transport.mode=sametime|sametime.host=127.0.0.1|directory.provider=http; HTTP room discovery requires HTTPS and authenticated Domino handoff",
        "logging.fileCount=1; Invalid setting: logging.fileCount",
    })
    void refusesInvalidSettings(String settings, String message) throws Exception {
        Path file = BridgeFixture.writeDemoConfig(folder, settings.split("\\|"));
        IOException refused = assertThrows(IOException.class, () -> new BridgeConfiguration(file));
        assertEquals(message, refused.getMessage());
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "rooms=a,b|room.a.id=x|room.a.name=A|room.b.id=x|room.b.name=B; Missing or duplicate room: b",
        "rooms=a|room.a.id=x|room.a.name=A|room.a.placeType=2; Only the verified ITS place type 10000 is enabled",
        "rooms=; Room catalog is empty",
    })
    void refusesInvalidRoomCatalogs(String catalog, String message) throws Exception {
        Path file = BridgeFixture.writeDemoConfig(folder);
        Files.write(folder.resolve("rooms.properties"), List.of(catalog.split("\\|")));
        IOException refused = assertThrows(IOException.class,
            () -> BridgeMain.createRoomDirectory(new BridgeConfiguration(file)));
        assertEquals(message, refused.getMessage());
    }

    @Test void nativeCatalogsRequireVerifiedRoomIds() throws Exception {
        Path file = BridgeFixture.writeConfig(folder, "transport.mode=sametime", "sametime.host=127.0.0.1",
            "rooms.catalog=rooms.properties");
        Files.write(folder.resolve("rooms.properties"), List.of("rooms=a", "room.a.id=watch-floor", "room.a.name=A"));
        IOException refused = assertThrows(IOException.class,
            () -> BridgeMain.createRoomDirectory(new BridgeConfiguration(file)));
        assertEquals("Native room ID must be a verified UNID", refused.getMessage());
    }
}
