/*
 * Wraps Windows DPAPI by running PowerShell's ProtectedData Protect or Unprotect for the current
 * user in a child process. The input goes in as one base64 line on stdin, and one base64 line is
 * read back as the result. available checks only the OS name; protect and unprotect throw
 * IOException elsewhere or when the child fails.
 */
package dalvonix.launcher.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/** Windows DPAPI bridge via PowerShell ProtectedData (CurrentUser scope); base64 over stdin/stdout. */
final class Dpapi {
    private Dpapi() {
    }

    static boolean available() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    static byte[] protect(byte[] plain) throws IOException {
        return run(plain, true);
    }

    static byte[] unprotect(byte[] encrypted) throws IOException {
        return run(encrypted, false);
    }

    private static byte[] run(byte[] input, boolean protect) throws IOException {
        if (!available())
            throw new IOException("DPAPI unavailable");
        // Builds the full path from SystemRoot rather than relying on a PATH lookup.
        Path powershell = Paths.get(System.getenv("SystemRoot"),
                "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
        String operation = protect ? "Protect" : "Unprotect";
        // With the Stop preference any error ends the script with a non-zero exit code, which
        // waitFor then detects; null entropy and the CurrentUser scope mean only the same Windows
        // user can unprotect the result.
        String script = "$ErrorActionPreference='Stop'; Add-Type -AssemblyName System.Security; "
                + "$b=[Convert]::FromBase64String([Console]::In.ReadLine()); "
                + "[Console]::WriteLine([Convert]::ToBase64String("
                + "[Security.Cryptography.ProtectedData]::" + operation
                + "($b,$null,'CurrentUser')))";
        Process process = new ProcessBuilder(powershell.toString(),
                "-NoProfile", "-NonInteractive", "-Command", script).start();
        try {
            // Closing stdin right after the single line ends the input before the output is read,
            // so the script is not left waiting.
            try (OutputStream out = process.getOutputStream()) {
                out.write(Base64.getEncoder().encode(input));
                out.write('\n');
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.US_ASCII))) {
                String encoded = reader.readLine();
                // A result needs both a zero exit code and a line of output; readLine returns null
                // only when the child wrote nothing.
                if (process.waitFor() != 0 || encoded == null)
                    throw new IOException("DPAPI failed");
                return Base64.getDecoder().decode(encoded);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("DPAPI interrupted", e);
        } finally {
            // Runs on every path, so an interrupted or failed call does not leave PowerShell
            // running.
            process.destroy();
        }
    }
}
