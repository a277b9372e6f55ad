/*
 * The Domino directory's refusal rules: the configuration's Domino guards and login settings, the
 * preflight's replica, room identity, active-form, type and all-active duplicate place id guards,
 * the three Notes login modes with the expected-identity check, and snapshots that are stale,
 * future-dated or for another database or replica.
 */
package com.rentavo.its.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rentavo.its.bridge.config.BridgeConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DominoDirectoryRulesTest {
    /**
     * Every preflight refusal in these tests carries this one message, whichever guard or login
     * step failed.
     */
    static final String REFUSED = "Could not initialize the guarded read-only NSF directory";
    @TempDir Path folder;

    @AfterEach void clearData() {
        System.clearProperty("domino.standin.data");
    }

    /** Settings are separated by " & " ('|' belongs to the values). */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "domino.expectedReplicaId=80257A6B004F1C2; Invalid Domino replica guard",
        "domino.pilotUsers=; Missing setting: domino.pilotUsers",
        "domino.discovery=all; domino.discovery must be guarded or all-active",
        "domino.rooms=operations|operations; Invalid or duplicate Domino room key",
        "domino.room.briefing.expectedPlaceId=E3C4; Invalid Domino room identity guard",
        "domino.authenticationMode=kerberos; Invalid domino.authenticationMode",
        "domino.authenticationMode=directory-password; directory-password requires domino.userName",
        "domino.userName=service; domino.userName requires directory-password authentication",
        "domino.authenticationMode=local-id & domino.expectedIdentity=; This Domino login mode requires domino.expectedIdentity",
        "domino.expectedIdentity=Bridge Reader; domino.expectedIdentity must be a canonical Notes name",
    })
    void configurationRefusesBadDominoSettings(String settings, String message) throws Exception {
        // Each row's settings are added to the Domino configuration. The constructor must throw an
        // IOException whose message is exactly the row's second column. For example,
        // "domino.pilotUsers=" leaves the value empty and is reported as a missing setting. The
        // replica guard in the first row is one character shorter than the replica id the other
        // tests accept.
        Path file = BridgeFixture.writeDominoConfig(folder, settings.split(" & "));
        IOException refused = assertThrows(IOException.class, () -> new BridgeConfiguration(file));
        assertEquals(message, refused.getMessage());
    }

    /** Each data edit ("from > to") breaks one guard of data that passes in both discovery modes. */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "guarded; replicaId=80257A6B004F1C2D > replicaId=80257A6B004F1C2E",
        "guarded; database.path=itsrooms.nsf > database.path=other.nsf",
        "guarded; =Engineering Room > =Engineering Desk",
        "guarded; UniqueChatPlaceID=D2B3C4D5E6F708192A3B4C5D6E7F8091 > UniqueChatPlaceID=D2B3C4D5E6F708192A3B4C5D6E7F8092",
        "guarded; 7A2B3C4D5E6F708192A3B4C5D6E7F801.item.Form=ChatPlace > 7A2B3C4D5E6F708192A3B4C5D6E7F801.item.Form=Deleted",
        "all-active; 7A2B3C4D5E6F708192A3B4C5D6E7F801.item.placeType=10000 > 7A2B3C4D5E6F708192A3B4C5D6E7F801.item.placeType=2",
        "all-active; UniqueChatPlaceID=D2B3C4D5E6F708192A3B4C5D6E7F8091 > UniqueChatPlaceID=C1A2B3C4D5E6F708192A3B4C5D6E7F80",
    })
    void checkDirectoryRefusesABrokenGuard(String discovery, String edit) throws Exception {
        // Splitting on " > " gives the from/to pair that is substituted in the data. Across the
        // rows the edits produce: another replica, another database path, a renamed room, a
        // changed place id, a form other than ChatPlace, and a placeType other than 10000. The
        // last row sets Engineering's place id to Operations' id, so two rooms share one id.
        BridgeFixture.writeDominoData(folder, edit.split(" > "));
        // The discovery mode comes from the row, so the last two edits are checked with all-active
        // discovery.
        Path config = BridgeFixture.writeDominoConfig(folder, "domino.discovery=" + discovery);
        IOException refused = assertThrows(IOException.class,
            () -> BridgeMain.main(new String[] {"--check-directory", config.toString()}));
        // Every broken guard gives the same generic message, so the rows differ only in which edit
        // caused it.
        assertEquals(REFUSED, refused.getMessage());
    }

    /** ITS_BRIDGE_NOTES_PASSWORD is reader-secret; the data's ID and internet passwords vary instead. */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "domino.authenticationMode=id-password; id.password=other-secret; false",
        "domino.authenticationMode=local-id; id.password=other-secret; true",
        "domino.authenticationMode=directory-password & domino.userName=service & domino.expectedIdentity=CN=Bridge Service/O=Example; ; true",
        "domino.authenticationMode=directory-password & domino.userName=service & domino.expectedIdentity=CN=Bridge Service/O=Example; user.service.password=other-secret; false",
        "domino.expectedIdentity=CN=Other Reader/O=Example; ; false",
        "domino.authenticationMode=local-id & domino.expectedIdentity=CN=Bridge Service/O=Example; ; false",
    })
    void checkDirectoryOpensSessionsPerLoginModeAndChecksTheIdentity(String settings, String password,
            boolean passes) throws Exception {
        // An empty CSV cell arrives as null and leaves the data unchanged. Otherwise the from text
        // keeps the key and takes reader-secret as its value. For example,
        // "id.password=other-secret" becomes the pair "id.password=reader-secret" and
        // "id.password=other-secret".
        String[] edit = password == null ? new String[0]
            : new String[] {password.replaceAll("=.*", "=reader-secret"), password};
        BridgeFixture.writeDominoData(folder, edit);
        Path config = BridgeFixture.writeDominoConfig(folder, settings.split(" & "));
        String[] args = {"--check-directory", config.toString()};
        // A passing row only needs main to return without throwing.
        if (passes) {
            BridgeMain.main(args);
        } else {
            assertEquals(REFUSED, assertThrows(IOException.class, () -> BridgeMain.main(args)).getMessage());
        }
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "-15000; itsrooms.nsf; 80257A6B004F1C2D; Directory snapshot is stale or from the future",
        "2000; itsrooms.nsf; 80257A6B004F1C2D; Directory snapshot is stale or from the future",
        "0; other.nsf; 80257A6B004F1C2D; Directory snapshot database guard failed",
        "0; itsrooms.nsf; 80257A6B004F1C2E; Directory snapshot database guard failed",
    })
    void snapshotDirectoryRefusesStaleFutureAndForeignSnapshots(long offset, String database, String replica,
            String message) throws Exception {
        // generatedAt is now plus the row's offset. -15000 makes the snapshot too old and 2000
        // puts it in the future, and both are refused as stale or future. Rows with offset 0 are
        // fresh but name another database or replica.
        Files.write(folder.resolve("snapshot.properties"), List.of(
            "snapshot.generatedAt=" + (System.currentTimeMillis() + offset), "snapshot.database=" + database,
            "snapshot.replicaId=" + replica, "rooms=0", "room.0.id=C1A2B3C4D5E6F708192A3B4C5D6E7F80",
            "room.0.name=Operations Room", "room.0.members=cn=alice example,o=example"));
        // The configuration expects itsrooms.nsf and the replica from the accepted rows, so only
        // the row's edited field can fail the guard.
        Path file = BridgeFixture.writeConfig(folder, "transport.mode=sametime", "sametime.host=127.0.0.1",
            "directory.provider=snapshot", "rooms.catalog=snapshot.properties", "domino.database=itsrooms.nsf",
            "domino.expectedReplicaId=80257A6B004F1C2D");
        // createRoomDirectory is called directly, so the refusal surfaces from building the
        // directory alone.
        IOException refused = assertThrows(IOException.class,
            () -> BridgeMain.createRoomDirectory(new BridgeConfiguration(file)));
        assertEquals(message, refused.getMessage());
    }
}
