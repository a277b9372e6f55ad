/*
 * What the Domino sign-in gateway passes on from Domino's answer: the session cookie rewritten to a
 * secured one (unsafe headers refused), and the return location only when it stays inside the
 * configured database or / on the public origin, the loopback or the Sametime host.
 */
package com.rentavo.its.bridge.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DominoLoginGatewayTest {
    @Test void securesNativeCookiesAndRefusesUnsafeOnes() throws Exception {
        // Going by these two cases, Domain, SameSite=None and empty attributes are dropped.
        // Max-Age and a /mail path are kept, while /names.nsf becomes /. Secure, HttpOnly and
        // SameSite=Lax end every result in that order.
        assertEquals("DomAuthSessId=abc; Path=/; Secure; HttpOnly; SameSite=Lax",
            DominoLoginGateway.secureNativeCookie("DomAuthSessId=abc; Path=/names.nsf; Domain=.example.test; HttpOnly"));
        assertEquals("LtpaToken=x; Path=/mail; Max-Age=60; Secure; HttpOnly; SameSite=Lax",
            DominoLoginGateway.secureNativeCookie("LtpaToken=x; Path=/mail; SameSite=None; ; Max-Age=60; Secure"));
        // Each of these must throw IOException: a CR LF that would start a new header, an empty
        // name, a name containing a space, and an 8192-character value.
        for (String unsafe : new String[] {"DomAuthSessId=a\r\nSet-Cookie: b=c", "=abc", "Dom Auth=abc",
                "DomAuthSessId=" + "a".repeat(8192)}) {
            assertThrows(IOException.class, () -> DominoLoginGateway.secureNativeCookie(unsafe), unsafe);
        }
    }

    /**
     * A kept location is reduced to its path. This happens for the public origin, for http
     * loopback with an explicit port 80, and for the Sametime host in any letter case. Another
     * host or port, user info, a fragment, a backslash, a lookalike database name, another
     * database or a path without a leading slash is refused.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "/itsrooms.nsf/xpLandingMain.xsp?OpenXPage&a=1; /itsrooms.nsf/xpLandingMain.xsp?OpenXPage&a=1",
        "/; /",
        "https://teams.example.test/itsrooms.nsf; /itsrooms.nsf",
        "http://127.0.0.1:80/itsrooms.nsf/a; /itsrooms.nsf/a",
        "http://ST.example.test/itsrooms.nsf/a; /itsrooms.nsf/a",
        "https://evil.example.test/itsrooms.nsf/a; refused",
        "//evil.example.test/itsrooms.nsf/a; refused",
        "https://teams.example.test:8443/itsrooms.nsf/a; refused",
        "ftp://127.0.0.1/itsrooms.nsf/a; refused",
        "javascript:alert(1); refused",
        "https://user@teams.example.test/itsrooms.nsf/a; refused",
        "/itsrooms.nsf/a#top; refused",
        "/itsrooms.nsf\\a; refused",
        "/itsrooms.nsfx/a; refused",
        "/names.nsf?Logout; refused",
        "itsrooms.nsf/a; refused",
    })
    void keepsTheReturnLocationInsideTheDatabase(String location, String expected) {
        // A refusal comes as IOException. It is turned into the word "refused" so both outcomes
        // compare as strings.
        String result;
        try {
            result = DominoLoginGateway.secureReturnLocation(location, "https://teams.example.test", "itsrooms.nsf",
                "st.example.test");
        } catch (IOException refused) {
            result = "refused";
        }
        assertEquals(expected, result);
    }
}
