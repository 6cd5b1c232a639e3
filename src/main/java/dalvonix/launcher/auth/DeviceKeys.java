/*
 * Keeps a map from user and key names to 64-hex-digit device tokens, stored as one JSON file whose
 * content is DPAPI-protected. The constructor starts a daemon thread that loads the file under the
 * object lock, and each public method also calls ensureLoaded under that lock, so whichever runs
 * first does the single load. put and forget change the map and then call save. save either
 * rewrites the whole file through a temp file and an atomic rename, or deletes the file when the
 * map is empty, DPAPI is unavailable or writing fails. An unprotected legacy file is read as a
 * plain map and rewritten at once.
 */
package dalvonix.launcher.auth;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import dalvonix.launcher.util.Json;
import dalvonix.launcher.util.Log;

/** Whole file is one DPAPI blob; save replaces it by an atomic rename. */
public final class DeviceKeys {
    private final Path file;
    /**
     * Keys are normalized names; several names may point at the same token.
     */
    private final Map<String, String> keys = new LinkedHashMap<>();
    /**
     * Set before any reading, so a missing or broken file is never retried and the map simply
     * stays empty.
     */
    private boolean loaded;

    public DeviceKeys(Path file) {
        this.file = file;
        // Locking on this makes the background load and any caller's ensureLoaded mutually
        // exclusive.
        Thread t = new Thread(() -> {
            synchronized (this) {
                ensureLoaded();
            }
        }, "device-keys-load");
        t.setDaemon(true);
        t.start();
    }

    public static boolean valid(String token) {
        // matches needs the whole string, so exactly 64 characters of lowercase hex pass;
        // uppercase hex or a 63-character string fails.
        return token != null && token.matches("[0-9a-f]{64}");
    }

    private static String norm(String value) {
        // For example " Alice " becomes "alice"; null and blank both become "".
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public synchronized String get(String username) {
        ensureLoaded();
        return keys.get(norm(username));
    }

    public synchronized void put(String keyName, String username, String key) {
        if (!valid(key))
            return;
        ensureLoaded();
        // Drops every name already pointing at this token, so afterwards only keyName and username
        // map to it.
        keys.values().removeIf(key::equals);
        keys.put(norm(keyName), key);
        if (username != null)
            keys.put(norm(username), key);
        save();
    }

    /** Removes every entry that maps to the given key. */
    public synchronized void forget(String key) {
        ensureLoaded();
        // Short-circuits on null, and writes the file only when at least one entry was removed.
        if (key != null && keys.values().removeIf(key::equals))
            save();
    }

    private void ensureLoaded() {
        if (loaded)
            return;
        loaded = true;
        try {
            if (!Files.isRegularFile(file))
                return;
            Map<String, Object> root = Json.parseObject(
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            Object protectedData = root.get("protected");
            if (protectedData instanceof String) {
                byte[] plain = Dpapi.unprotect(Base64.getDecoder().decode((String) protectedData));
                readKeys(Json.parseObject(new String(plain, StandardCharsets.UTF_8)));
            } else {
                readKeys(root);
                // Legacy plaintext map: save rewrites it in protected form, or deletes it where
                // DPAPI is unavailable.
                save();
            }
        } catch (Exception e) {
            // Any failure in reading, base64, DPAPI or JSON leaves an empty map, dropping entries
            // already read; the file itself is left untouched.
            keys.clear();
        }
    }

    private void readKeys(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Non-string or malformed values are skipped without error.
            if (entry.getValue() instanceof String && valid((String) entry.getValue()))
                keys.put(norm(entry.getKey()), (String) entry.getValue());
        }
    }

    private void save() {
        Path temp = null;
        try {
            // On systems other than Windows nothing is kept: the file is removed instead.
            if (keys.isEmpty() || !Dpapi.available()) {
                Files.deleteIfExists(file);
                return;
            }
            byte[] plain = Json.write(new LinkedHashMap<>(keys)).getBytes(StandardCharsets.UTF_8);
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("protected", Base64.getEncoder().encodeToString(Dpapi.protect(plain)));

            Files.createDirectories(file.getParent());
            temp = Files.createTempFile(file.getParent(), "devices-", ".tmp");
            Files.write(temp, Json.write(root).getBytes(StandardCharsets.UTF_8));
            // The rename swaps in the complete new file in one step, so a reader sees the old or
            // the new content, never a partial write.
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            try {
                // Removes the previous file too, so an older token set does not outlive a failed
                // rewrite.
                Files.deleteIfExists(file);
            } catch (Exception ignored) {
            }
            Log.info("Secure device-key storage unavailable; 2FA code will be asked next launch.");
        } finally {
            // The temp file is left only when the move did not happen; after a successful move
            // this finds nothing.
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
