/*
 * Builds the server SSLContext for the bridge API from a PKCS#12 keystore and checks the protocols
 * and cipher suites it will accept. createServerTlsContext reads the keystore password from an
 * environment variable and passes it to loadServerKeyStore, which opens the store and checks the
 * certificate dates of every private-key entry. The same password then goes to the key manager
 * factory, and the new context is run through the protocol and cipher check. Security failures are
 * rethrown as IOException, and the password array is zeroed on every exit path.
 */
package com.rentavo.its.bridge.http;

import com.rentavo.its.bridge.config.BridgeConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Creates the server-side TLS policy used for bridge API connections.
 */
public final class BridgeTlsContext
{
	/** Environment variable that carries the private keystore password from the launcher. */
	private static final String PASSWORD_ENVIRONMENT_VARIABLE =
			"ITS_BRIDGE_TLS_KEYSTORE_PASSWORD";

	/**
	 * Initializes an SSLContext from the private PKCS#12 keystore supplied at startup.
	 */
	public static SSLContext createServerTlsContext(BridgeConfiguration configuration)
			throws IOException
	{
		String passwordValue = System.getenv(PASSWORD_ENVIRONMENT_VARIABLE);
		// A missing or empty variable stops startup here, before any file is opened.
		if (passwordValue == null || passwordValue.isEmpty())
			throw new IOException(
					"Private TLS keystore password was not supplied by the launcher");

		// The same password unlocks both the keystore file and the key entries inside it, so the
		// two must match.
		char[] password = passwordValue.toCharArray();
		try
		{
			KeyStore keyStore = loadServerKeyStore(configuration.tlsKeyStore, password);
			KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(
					KeyManagerFactory.getDefaultAlgorithm());
			keyFactory.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source make the JSSE defaults apply; only the
			// server's own key material is supplied.
			context.init(keyFactory.getKeyManagers(), null, null);
			createSecureServerParameters(context);
			return context;
		}
		catch (GeneralSecurityException exception)
		{
			// Expired or not-yet-valid certificates from loadServerKeyStore also end up here,
			// because those exceptions are GeneralSecurityException subclasses.
			throw new IOException("Could not initialize bridge TLS; inspect keystore validity and "
					+ "runtime compatibility", exception);
		}
		finally
		{
			// Keep the single in-memory conversion short-lived; Java offers no stronger String
			// erasure guarantee than this.
			Arrays.fill(password, '\0');
		}
	}

	/**
	 * Ensures the server has a usable private-key entry before TLS is exposed to browsers.
	 */
	private static KeyStore loadServerKeyStore(Path keyStorePath, char[] password)
			throws IOException, GeneralSecurityException
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream input = Files.newInputStream(keyStorePath))
		{
			keyStore.load(input, password);
		}
		boolean foundPrivateKey = false;
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements())
		{
			String alias = aliases.nextElement();
			// Certificate-only entries are skipped. Each key entry's certificate must be within
			// its validity dates or checkValidity throws, so one expired key fails the whole load
			// even when another entry is valid.
			if (keyStore.isKeyEntry(alias))
			{
				foundPrivateKey = true;
				((X509Certificate) keyStore.getCertificate(alias)).checkValidity();
			}
		}
		if (!foundPrivateKey)
			throw new GeneralSecurityException("TLS keystore contains no private key");
		return keyStore;
	}

	/**
	 * Restricts connections to currently available PFS AEAD TLS algorithms.
	 */
	public static SSLParameters createSecureServerParameters(SSLContext context)
			throws IOException
	{
		SSLParameters supported = context.getSupportedSSLParameters();

		// TLS 1.3 takes precedence where available; TLS 1.2 remains for compatible browsers.
		List<String> availableProtocols = Arrays.asList(supported.getProtocols());
		List<String> protocols = new ArrayList<>();
		// The array order is the preference order; a runtime that offers only TLSv1.2 yields
		// [TLSv1.2].
		for (String protocol : new String[] { "TLSv1.3", "TLSv1.2" })
			if (availableProtocols.contains(protocol))
				protocols.add(protocol);

		List<String> cipherSuites = new ArrayList<>();
		for (String suite : supported.getCipherSuites())
			if (isAllowedCipherSuite(suite))
				cipherSuites.add(suite);

		if (protocols.isEmpty() || cipherSuites.isEmpty())
			throw new IOException("Runtime lacks the bridge's required TLS protocols/ciphers");

		SSLParameters parameters = new SSLParameters(
				cipherSuites.toArray(new String[0]), protocols.toArray(new String[0]));
		// Server preference follows the order in which the runtime listed the suites, filtered but
		// not re-sorted.
		parameters.setUseCipherSuitesOrder(true);
		parameters.setNeedClientAuth(false);
		return parameters;
	}

	/**
	 * Returns true for TLS 1.3 suites and for GCM or ChaCha20 suites with ECDHE key exchange.
	 */
	private static boolean isAllowedCipherSuite(String suite)
	{
		// For example, TLS_AES_128_GCM_SHA256 passes on its prefix and
		// TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 passes as ECDHE plus GCM, while
		// TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 and TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 both fail.
		boolean tls13 = suite.startsWith("TLS_AES_") || suite.startsWith("TLS_CHACHA20_");
		boolean ecdhe = suite.contains("_ECDHE_");
		boolean aead = suite.contains("_GCM_") || suite.contains("_CHACHA20_");
		return tls13 || (ecdhe && aead);
	}
}
