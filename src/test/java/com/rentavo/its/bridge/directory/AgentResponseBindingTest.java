/*
 * Binding of the Domino agents' answers to the request that asked: the room agent's response
 * (HttpRoomDirectory.parse: marker, nonce, replica, identity, records and the END count) and the
 * identity agent's response (DominoSessionTokenExchange.parseVerifiedIdentity). Each refusal
 * changes one line of a good response ('|' stands for a tab; a line index past the end appends).
 */
package com.rentavo.its.bridge.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rentavo.its.bridge.security.DominoSessionTokenExchange;
import com.rentavo.its.bridge.security.UserIdentity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Each case starts from ROOMS or IDENTITY, which are accepted as they stand, and changes one line
 * through text. The parse must then refuse it with the exact message.
 */
class AgentResponseBindingTest {
    /**
     * NONCE and REPLICA play the values a request would send. OPS and BRIEF are room ids, and
     * ALICE is the form-encoded identity line that must match USER.
     */
    static final String NONCE = "9F86D081884C7D659A2FEAA0C55AD015", REPLICA = "80257A6B004F1C2D",
        OPS = "C1A2B3C4D5E6F708192A3B4C5D6E7F80", BRIEF = "E3C4D5E6F708192A3B4C5D6E7F809A12",
        ALICE = "CN%3DAlice+Example%2FO%3DExample";
    static final UserIdentity USER = new UserIdentity("CN=Alice Example,O=Example", "Alice Example");
    /**
     * The line order is: marker, nonce, replica in lower case, identity, the catalog line, two
     * tab-separated records, and END with the record count. Changing a line index in the cases
     * below changes that field.
     */
    static final List<String> ROOMS = List.of("ITS-ROOMS-1", NONCE, REPLICA.toLowerCase(), ALICE, "catalog",
        OPS + "|Operations+Room|0|Operations||10000", BRIEF + "|Briefing+Room|1|Briefing||10000", "END|2");
    /**
     * The identity response lists marker, nonce, replica, identity, display name, and the room id
     * in lower case. The id is matched against OPS in upper case.
     */
    static final List<String> IDENTITY = List.of("ITS-DOMINO-IDENTITY-1", NONCE, REPLICA.toLowerCase(), ALICE,
        "Alice+Example", OPS.toLowerCase());

    @Test void acceptsResponsesBoundToTheRequest() throws Exception {
        // An index of -1 leaves every line unchanged.
        assertEquals(Set.of(OPS, BRIEF), HttpRoomDirectory.parse(text(ROOMS, -1, ""), NONCE, REPLICA, USER).keySet());
        UserIdentity verified = DominoSessionTokenExchange.parseVerifiedIdentity(text(IDENTITY, -1, ""), NONCE, OPS, REPLICA);
        assertEquals("CN=Alice Example,O=Example", verified.id);
        assertEquals("Alice Example", verified.displayName);
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "0; ITS-ROOMS-2; Room response binding mismatch",
        "1; 9F86D081884C7D659A2FEAA0C55AD016; Room response binding mismatch",
        "2; 80257A6B004F1C2E; Room response binding mismatch",
        "3; CN%3DBob+Example%2FO%3DExample; Room response identity mismatch",
        "3; Anonymous; Authenticated Domino identity required",
        "7; END|3; Incomplete room response",
        "8; END|2; Incomplete room response",
        "5; c1a2b3c4d5e6f708192a3b4c5d6e7f80|Operations+Room|0|Operations||10000; Invalid room record",
        "5; " + OPS + "|Operations+Room|0|Operations||2; Invalid room record",
        "6; " + OPS + "|Operations+Room|0|Operations||10000; Duplicate room record",
    })
    void refusesRoomResponsesNotBoundToTheRequest(int line, String value, String message) {
        assertEquals(message, assertThrows(IOException.class,
            () -> HttpRoomDirectory.parse(text(ROOMS, line, value), NONCE, REPLICA, USER)).getMessage());
    }

    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "1; 9F86D081884C7D659A2FEAA0C55AD016; Domino identity response does not match this request",
        "2; 80257A6B004F1C2E; Domino identity response does not match this request",
        "5; " + BRIEF + "; Domino identity response does not match this request",
        "6; extra; Domino identity response does not match this request",
        "3; Anonymous; Authenticated Domino identity required",
        "3; OU%3DSales%2FCN%3DAlice; Canonical common name required",
        "3; CN%3DAlice%2FDC%3Dexample; Unsupported Domino name component",
    })
    void refusesIdentityResponsesNotBoundToTheRequest(int line, String value, String message) {
        assertEquals(message, assertThrows(IOException.class, () -> DominoSessionTokenExchange
            .parseVerifiedIdentity(text(IDENTITY, line, value), NONCE, OPS, REPLICA)).getMessage());
    }

    /** The response with line index replaced by value (appended past the end), CRLF-terminated. */
    static String text(List<String> lines, int index, String value) {
        List<String> changed = new ArrayList<>(lines);
        if (index >= changed.size()) changed.add(value);
        else if (index >= 0) changed.set(index, value);
        return String.join("\r\n", changed).replace('|', '\t') + "\r\n";
    }
}
