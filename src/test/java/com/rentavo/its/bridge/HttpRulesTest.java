/*
 * The request rules every job rests on: Host, Origin, CSRF and content-type refusals, form
 * decoding, and the sign-in, session-creation and session-count limits.
 */
package com.rentavo.its.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rentavo.its.bridge.BridgeFixture.Browser;
import com.rentavo.its.bridge.BridgeFixture.Response;
import com.rentavo.its.bridge.http.BridgeException;
import com.rentavo.its.bridge.http.BridgeHttpServer;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpRulesTest {
    @TempDir Path folder;
    BridgeFixture bridge;

    @AfterEach void stop() {
        if (bridge != null) bridge.close();
    }

    @Test void refusesForeignHostOriginCsrfAndContentType() throws Exception {
        bridge = new BridgeFixture(BridgeFixture.writeDemoConfig(folder));
        Browser browser = bridge.browser();
        // state() comes first, so the browser holds the session and CSRF token that the later
        // refusals must override one at a time.
        browser.state();
        // A foreign Host header is refused even for /health/live.
        browser.host = "evil.example.test";
        assertEquals("Invalid bridge host.", browser.get("/health/live").text("error"));
        browser.host = bridge.configuration.getBrowserAuthority();
        // open returns a raw connection, so an Origin from another site can be set by hand.
        HttpURLConnection foreign = browser.open("/api/v1/state");
        foreign.setRequestProperty("Origin", "http://evil.example.test");
        assertEquals("Foreign origin rejected.", browser.read(foreign).text("error"));
        // A POST with no Origin header is refused with 403.
        browser.origin = null;
        assertEquals(403, browser.post("/api/v1/login", "user", "observer", "password", "preview").status);
        browser.origin = bridge.configuration.getBrowserOrigin();
        String csrf = browser.csrf;
        // A forged CSRF token gets the reload message. The real token is put back for the next
        // step.
        browser.csrf = "forged";
        assertEquals("Reload the page before continuing.",
            browser.post("/api/v1/login", "user", "observer", "password", "preview").text("error"));
        browser.csrf = csrf;
        // This POST passes the origin and CSRF checks but sends text/plain, so the 415 comes from
        // the content-type check alone.
        HttpURLConnection text = browser.open("/api/v1/login");
        text.setRequestMethod("POST");
        text.setDoOutput(true);
        text.setRequestProperty("Origin", browser.origin);
        text.setRequestProperty("X-ITS-CSRF", csrf);
        text.setRequestProperty("Content-Type", "text/plain");
        text.getOutputStream().write("user=observer".getBytes(StandardCharsets.UTF_8));
        assertEquals(415, text.getResponseCode());
        // A browser with no session gets 401 on logout, and a GET of the logout endpoint gets 405.
        assertEquals(401, bridge.browser().post("/api/v1/logout").status);
        assertEquals(405, browser.get("/api/v1/logout").status);
    }

    @Test void decodesFormsStrictly() throws Exception {
        // "+" decodes to a space and %C3%A9 to é as UTF-8, while an empty value stays an empty
        // string.
        Map<String, String> fields = BridgeHttpServer.decodeFormFields("user=a+b&password=%C3%A9&empty=");
        assertEquals(Map.of("user", "a b", "password", "\u00e9", "empty", ""), fields);
        // A repeated key, a trailing '&', a field without '=' and a bad escape each throw a
        // BridgeException with status 400. The input serves as the assertion message.
        for (String ambiguous : new String[] {"a=1&a=2", "a=1&", "a", "a=%zz"}) {
            assertEquals(400, assertThrows(BridgeException.class,
                () -> BridgeHttpServer.decodeFormFields(ambiguous)).status, ambiguous);
        }
    }

    @Test void limitsSignInAttemptsPerMinute() throws Exception {
        // With one attempt per minute, the first login is accepted with 202 despite the wrong
        // password and uses up the allowance. The second browser's correct login is then refused
        // with 429.
        bridge = new BridgeFixture(BridgeFixture.writeDemoConfig(folder, "authentication.attemptsPerMinute=1"));
        Browser browser = bridge.browser();
        browser.state();
        assertEquals(202, browser.post("/api/v1/login", "user", "observer", "password", "wrong").status);
        Browser second = bridge.browser();
        second.state();
        Response limited = second.post("/api/v1/login", "user", "observer", "password", "preview");
        assertEquals(429, limited.status);
    }

    @Test void limitsNewSessionsAndTheirCount() throws Exception {
        bridge = new BridgeFixture(BridgeFixture.writeDemoConfig(folder,
            "sessions.creationsPerMinute=2", "sessions.maximum=2"));
        // Each state() from a new browser creates a session. With a maximum of two sessions, the
        // third request gets 503.
        assertEquals(200, bridge.browser().state().status);
        assertEquals(200, bridge.browser().state().status);
        assertEquals(503, bridge.browser().state().status);
        // A new bridge starts without the first one's sessions. With one creation per minute, the
        // second new session gets 429 instead.
        bridge.close();
        bridge = new BridgeFixture(BridgeFixture.writeDemoConfig(folder, "sessions.creationsPerMinute=1"));
        assertEquals(200, bridge.browser().state().status);
        assertEquals(429, bridge.browser().state().status);
    }
}
