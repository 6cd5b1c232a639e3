/*
 * Tests AuthClient login against the local site: a refused stored device key, a wrong and then an
 * accepted one-time code, and a site that cannot be reached. StandIns.start runs once before all
 * tests.
 */
package dalvonix.launcher.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalvonix.launcher.StandIns;

class AuthClientTest {
    @BeforeAll
    static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    void refusedDeviceKeyIsForgottenAndTheCodeAsked() throws Exception {
        DeviceKeys keys = new DeviceKeys(Files.createTempDirectory("keys").resolve("devices.json"));
        // 64 hex characters shaped like a device token, which the site refuses.
        String bogus = "ab".repeat(32);
        keys.put("alex@example.org", "Alex", bogus);
        AuthClient auth = new AuthClient("https://localhost:8443/", keys);
        AuthClient.AuthException e = assertThrows(AuthClient.AuthException.class,
                () -> auth.login("alex@example.org", "diamonds", null));
        // The refused key makes the site ask for a code; this is not a transient error, and the
        // stored key for that user is dropped.
        assertTrue(e.codeNeeded);
        assertFalse(e.transientError);
        assertNull(keys.get("Alex"));

        assertEquals("Неверный код.", assertThrows(AuthClient.AuthException.class,
                () -> auth.login("alex@example.org", "diamonds", "000000")).getMessage());
        // With the accepted code, login returns a session and stores its new device token, found
        // both by the login and by the lowercase user name.
        Session s = auth.login("alex@example.org", "diamonds", "135791");
        assertEquals("Alex", s.username);
        assertEquals(s.deviceToken, keys.get("alex@example.org"));
        assertEquals(s.deviceToken, keys.get("alex"));
    }

    @Test
    void noConnectionIsTransient() throws Exception {
        // Nothing answers as the site on port 1, and a failed connection is marked transient so
        // the caller may try again.
        AuthClient auth = new AuthClient("https://localhost:1", new DeviceKeys(Files.createTempDirectory("keys").resolve("d.json")));
        assertTrue(assertThrows(AuthClient.AuthException.class, () -> auth.login("steve", "x", null)).transientError);
    }
}
