/*
 * Computes SHA-256 digests and writes digest bytes as lowercase hex, two characters per byte;
 * sha256(Path) streams a file through a fresh digest from sha256() and hands the result to hex.
 */
package dalvonix.launcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 и шестнадцатеричная запись (строчными буквами). */
public final class Hashing {
    private Hashing() {}

    public static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    public static String sha256(Path file) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            // read returns -1 at end of file; 64 KiB chunks keep memory flat for large files, and
            // only the n bytes actually read are hashed.
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
        }
        return hex(digest.digest());
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xF masks undo sign extension: byte 0xAF is -81, (-81 >> 4) & 0xF is 10 and
            // -81 & 0xF is 15, so it prints "af".
            out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }
}
