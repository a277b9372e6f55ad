/*
 * Returns the Notes password from an environment variable when set, otherwise decrypts an
 * operator-named credential file by running an embedded PowerShell script on Windows and reading
 * its standard output. readNotesPassword selects the source, decryptCredentialFile builds and runs
 * the reader process, and readPrivatePasswordOutput collects the result. File size, run time and
 * output length are each bounded, and every failure is an IOException with a fixed message that
 * never includes the secret.
 */
package com.rentavo.its.bridge.config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/** Supplies Notes credentials from DPAPI or an operator-managed private secret without exposing either. */
public final class BridgeSecrets {
    private static final int MAXIMUM_CREDENTIAL_FILE_BYTES = 32768;
    private static final int MAXIMUM_PASSWORD_OUTPUT_BYTES = 8192;
    private static final int CREDENTIAL_READER_TIMEOUT_SECONDS = 20;

    public static String readNotesPassword(BridgeConfiguration cfg) throws IOException {
        final String fromEnvironment = System.getenv("ITS_BRIDGE_NOTES_PASSWORD");
        // The environment variable takes precedence over the file, and an empty value counts as
        // unset.
        if (fromEnvironment != null && !fromEnvironment.isEmpty()) return fromEnvironment;
        final String configured = cfg.values.getProperty("domino.credentialFile", "").trim();
        if (configured.isEmpty()) {
            throw new IOException("Supply a private Notes credential or a service-identity DPAPI file");
        }
        // Resolved against the configuration directory; the 32768-byte cap is checked before any
        // process starts.
        final Path encrypted = cfg.file.getParent().resolve(configured).normalize();
        if (!Files.isRegularFile(encrypted)
                || Files.size(encrypted) > MAXIMUM_CREDENTIAL_FILE_BYTES) {
            throw new IOException("Notes credential file is missing or invalid");
        }
        return decryptCredentialFile(encrypted);
    }

    private static String decryptCredentialFile(Path encrypted) throws IOException {
        final Process process = createCredentialReader(
            encrypted, loadCredentialReaderScript()).start();
        try {
            // Waits up to 20 seconds for exit before reading stdout, and a nonzero exit code is
            // reported as a decryption failure.
            if (!process.waitFor(CREDENTIAL_READER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IOException("Notes credential reader timed out");
            }
            if (process.exitValue() != 0) {
                throw new IOException("Notes credential cannot be decrypted under this identity");
            }
            return readPrivatePasswordOutput(process.getInputStream());
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before converting the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Notes credential read interrupted");
        } finally {
            // Runs even after success, so the reader process is always force-stopped and both
            // streams closed.
            process.destroyForcibly();
            process.getInputStream().close();
            process.getErrorStream().close();
        }
    }

    private static String loadCredentialReaderScript() throws IOException {
        final InputStream resource =
            BridgeSecrets.class.getResourceAsStream("/Read-NotesCredential.ps1");
        if (resource == null) {
            throw new IOException("Embedded Notes credential reader is unavailable");
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(resource, StandardCharsets.UTF_8))) {
            final StringBuilder script = new StringBuilder();
            // Lines are rejoined with a newline whatever line endings the resource used.
            for (String line; (line = reader.readLine()) != null;) {
                script.append(line).append('\n');
            }
            return script.toString();
        }
    }

    private static ProcessBuilder createCredentialReader(
            Path encrypted, String script) throws IOException {
        // SystemRoot serves as the Windows check and builds an absolute PowerShell path, so PATH
        // is not consulted; PSModulePath is narrowed to the system Modules folder.
        final String systemRoot = System.getenv("SystemRoot");
        if (systemRoot == null) {
            throw new IOException("DPAPI credentials require Windows");
        }
        final Path root = Paths.get(systemRoot, "System32",
            "WindowsPowerShell", "v1.0");
        final Path powershell = root.resolve("powershell.exe");
        // -EncodedCommand takes the script as Base64 of UTF-16LE text.
        final String encodedScript = Base64.getEncoder().encodeToString(
            script.getBytes(StandardCharsets.UTF_16LE));
        final ProcessBuilder builder = new ProcessBuilder(powershell.toString(),
            "-NoProfile", "-NonInteractive", "-EncodedCommand", encodedScript);
        // The credential file path reaches the child through an environment variable rather than
        // the command line.
        builder.environment().put("ITS_BRIDGE_DPAPI_FILE", encrypted.toString());
        builder.environment().put("PSModulePath", root.resolve("Modules").toString());
        return builder;
    }

    private static String readPrivatePasswordOutput(InputStream stream)
            throws IOException {
        final ByteArrayOutputStream accepted = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        for (int length; (length = stream.read(buffer)) != -1;) {
            // Rejects once the running total would exceed 8192 bytes: eight full 1024-byte reads
            // reach exactly 8192 and pass, and a ninth read fails.
            if (accepted.size() + length > MAXIMUM_PASSWORD_OUTPUT_BYTES) {
                throw new IOException("Invalid Notes credential length");
            }
            accepted.write(buffer, 0, length);
        }
        // Decoded as UTF-8 exactly as written, including any trailing newline; only completely
        // empty output is rejected.
        final String result = new String(
            accepted.toByteArray(), StandardCharsets.UTF_8);
        if (result.isEmpty()) throw new IOException("Notes credential is empty");
        return result;
    }
}
