/*
 * Opens an HTTP connection to a fixed local server while sending the public HTTPS origin's
 * authority as the Host header, so the server answers as that virtual host. The static block must
 * run before any other code loads the HTTP client, and open confirms this by reading the Host
 * header back.
 */
package com.rentavo.its.bridge.security;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

public final class DominoLoopbackHttp {
    // Lets HttpURLConnection send a custom Host header to the loopback server.
    static {
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    public static HttpURLConnection open(URI loopback, String officialOrigin) throws IOException {
        URI origin = URI.create(officialOrigin);
        if (!"http".equals(loopback.getScheme()) || !"127.0.0.1".equals(loopback.getHost())
                || (loopback.getPort() != -1 && loopback.getPort() != 80)
                || loopback.getRawUserInfo() != null || loopback.getRawFragment() != null
                || !"https".equals(origin.getScheme()) || origin.getHost() == null
                || origin.getRawUserInfo() != null || origin.getRawQuery() != null
                || origin.getRawFragment() != null
                || (origin.getRawPath() != null && !origin.getRawPath().isEmpty())) {
            throw new IOException("Fixed local Domino transport and HTTPS browser origin required");
        }
        HttpURLConnection connection = (HttpURLConnection) loopback.toURL().openConnection();
        connection.setRequestProperty("Host", origin.getRawAuthority());
        // The Host header is silently dropped if restricted headers were locked in earlier.
        if (!origin.getRawAuthority().equals(connection.getRequestProperty("Host"))) {
            connection.disconnect();
            throw new IOException("Initialize Domino virtual-host support before other HTTP clients");
        }
        return connection;
    }
}
