/*
 * The browser pages: every listed asset is served with its content type and the page's security
 * headers, the Domino sign-in page is the user page, and /admin sends a visitor without a session
 * to sign in.
 */
package com.rentavo.its.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentavo.its.bridge.BridgeFixture.Browser;
import com.rentavo.its.bridge.BridgeFixture.Response;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserPagesTest {
    @TempDir Path folder;

    @Test void servesEveryAssetWithItsTypeAndRedirectsVisitorsFromAdmin() throws Exception {
        try (BridgeFixture bridge = new BridgeFixture(BridgeFixture.writeDemoConfig(folder))) {
            Browser browser = bridge.browser();
            String[][] assets = {{"/", "text/html"}, {"/domino-login", "text/html"}, {"/app.js", "text/javascript"},
                {"/style.css", "text/css"}, {"/brand-mark.svg", "image/svg+xml"},
                {"/room-password.js", "text/javascript"}, {"/room-password.css", "text/css"},
                {"/room-content.js", "text/javascript"}, {"/room-content.css", "text/css"},
                {"/admin.js", "text/javascript"}, {"/admin.css", "text/css"}};
            for (String[] asset : assets) {
                Response served = browser.get(asset[0]);
                assertEquals(200, served.status, asset[0]);
                assertEquals(asset[1] + "; charset=utf-8", served.connection.getContentType(), asset[0]);
                assertTrue(served.connection.getHeaderField("Content-Security-Policy").startsWith("default-src 'self'"));
                assertTrue(served.body.length() > 0, asset[0]);
            }
            assertEquals(browser.get("/").body, browser.get("/domino-login").body);
            Response admin = browser.get("/admin");
            assertEquals(302, admin.status);
            assertEquals("/?admin=1", admin.connection.getHeaderField("Location"));
        }
    }
}
