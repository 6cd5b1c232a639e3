/*
 * Holds a signed-in account and persists its name, uuid and access token in a JSON file, with only
 * the token DPAPI-protected. It carries its own copy of the PowerShell DPAPI call also found in
 * Dpapi. load reads the file, decrypting protectedToken or accepting a legacy plaintext
 * accessToken, and rewrites a legacy file in protected form at once. save writes through a temp
 * file and an atomic rename, and deletes the target whenever anything fails. The offline flag and
 * deviceToken are not stored, so a loaded session is always online with no device token.
 */
package dalvonix.launcher.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import dalvonix.launcher.util.Json;
import dalvonix.launcher.util.Log;

public final class Session {
    public final String username;
    public final String uuid;
    public final String accessToken;
    public final boolean offline;
    public final String deviceToken;

    public Session(String username, String uuid, String accessToken, boolean offline) {
        // Leaves deviceToken null.
        this(username, uuid, accessToken, offline, null);
    }

    public Session(String username, String uuid, String accessToken, boolean offline, String deviceToken) {
        this.username = username;
        this.uuid = uuid;
        this.accessToken = accessToken;
        this.offline = offline;
        this.deviceToken = deviceToken;
    }

    /** Whether a session can be persisted using DPAPI (Windows only). */
    public static boolean canRemember() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /**
     * Same stdin/stdout base64 pipeline as Dpapi.run, differing only in its error messages.
     */
    private static byte[] dpapi(byte[] input, boolean protect) throws IOException {
        if (!canRemember())
            throw new IOException("Protected session storage unavailable");
        Path powershell = Paths.get(System.getenv("SystemRoot"),
                "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
        String operation = protect ? "Protect" : "Unprotect";
        String script = "$ErrorActionPreference='Stop'; Add-Type -AssemblyName System.Security; "
                + "$b=[Convert]::FromBase64String([Console]::In.ReadLine()); "
                + "[Console]::WriteLine([Convert]::ToBase64String("
                + "[Security.Cryptography.ProtectedData]::" + operation
                + "($b,$null,'CurrentUser')))";
        Process p = new ProcessBuilder(powershell.toString(),
                "-NoProfile", "-NonInteractive", "-Command", script).start();
        try {
            try (OutputStream out = p.getOutputStream()) {
                out.write(Base64.getEncoder().encode(input));
                out.write('\n');
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    p.getInputStream(), StandardCharsets.US_ASCII))) {
                String encoded = r.readLine();
                if (p.waitFor() != 0 || encoded == null)
                    throw new IOException("Protected session storage failed");
                return Base64.getDecoder().decode(encoded);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Session storage interrupted", e);
        } finally {
            p.destroy();
        }
    }

    /**
     * Needs a non-null accessToken and a path with a parent; otherwise the resulting exception
     * lands in the catch below and the existing file is deleted.
     */
    public void save(Path file) {
        Path temp = null;
        try {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("username", username);
            out.put("uuid", uuid);
            // Username and uuid stay readable in the file; only the token is encrypted.
            out.put("protectedToken", Base64.getEncoder().encodeToString(
                    dpapi(accessToken.getBytes(StandardCharsets.UTF_8), true)));
            Files.createDirectories(file.getParent());
            temp = Files.createTempFile(file.getParent(), "session-", ".tmp");
            Files.write(temp, Json.write(out).getBytes(StandardCharsets.UTF_8));
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // A failed rewrite must not leave a plaintext token or valid session on disk.
            forget(file);
            Log.info("Secure session storage unavailable; sign-in will be needed next launch.");
        } finally {
            if (temp != null)
                forget(temp);
        }
    }

    /**
     * Returns null for a missing file, a missing field or any error, and never throws.
     */
    public static Session load(Path file) {
        try {
            if (!Files.isRegularFile(file))
                return null;
            Map<String, Object> d = Json.parseObject(
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            String username = Json.str(d, "username", null);
            String uuid = Json.str(d, "uuid", null);
            String protectedToken = Json.str(d, "protectedToken", null);
            // protectedToken wins; the plaintext accessToken is read only when no protected value
            // exists.
            String accessToken = protectedToken == null ? Json.str(d, "accessToken", null)
                    : new String(dpapi(Base64.getDecoder().decode(protectedToken), false), StandardCharsets.UTF_8);
            if (username == null || uuid == null || accessToken == null)
                return null;
            Session session = new Session(username, uuid, accessToken, false);
            if (protectedToken == null)
                session.save(file); // Migrate a legacy plaintext session immediately.
            return session;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Errors are swallowed, so a file that cannot be deleted simply remains.
     */
    public static void forget(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (Exception ignored) {
        }
    }
}
