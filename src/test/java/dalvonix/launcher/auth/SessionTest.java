/*
 * Checks that a session file stored as plain JSON still loads, with offline false when the field
 * is absent, and that loading then removes the plain file so a second load finds nothing.
 */
package dalvonix.launcher.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SessionTest {
    @Test
    void legacyPlainSessionIsLoadedAndNotKeptWithoutDpapi() throws Exception {
        Path file = Files.createTempDirectory("session").resolve("session.json");
        Files.write(file, "{\"username\": \"Steve\", \"uuid\": \"u1\", \"accessToken\": \"tok\"}".getBytes(StandardCharsets.UTF_8));
        Session s = Session.load(file);
        assertEquals("Steve", s.username);
        assertEquals("tok", s.accessToken);
        assertFalse(s.offline);
        // No DPAPI on this OS: the migration removes the plain file instead of rewriting it.
        assertFalse(Files.exists(file));
        // With the file gone, load returns null instead of throwing.
        assertNull(Session.load(file));
    }
}
