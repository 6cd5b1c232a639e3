/*
 * Tests LauncherConfig URL checking and loading, and Settings persistence. The bundled config is
 * compared with one read from an external file through StandIns.config, and settings are saved to
 * a temp directory, read back, then read from a corrupted file.
 */
package dalvonix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LauncherConfigTest {
    @Test
    void safeUrlTakesHttpsWithAHostOnly() {
        assertTrue(LauncherConfig.safeUrl("https://localhost:8443/news.json"));
        // null, empty, plain http, https without a host, other schemes, non-URL text and file URLs
        // all fail; the bad value labels a failing assertion.
        for (String bad : new String[]{null, "", "http://localhost/x", "https://", "https:///path", "ftp://h/x", "not a url", "file:/etc/passwd"}) {
            assertFalse(LauncherConfig.safeUrl(bad), String.valueOf(bad));
        }
    }

    @Test
    void bundledConfigVersusExternalFile() throws Exception {
        LauncherConfig bundled = LauncherConfig.load();
        assertNull(bundled.externalConfigFile);
        assertEquals("https://localhost:8443", bundled.siteUrl);
        assertEquals(3, bundled.servers.size());
        assertNotNull(bundled.signKey());

        // An external file replaces the bundled config whole: the empty site stays empty, unset
        // fields take defaults, an unreadable update key gives no sign key, and with no servers
        // entry there are no servers.
        LauncherConfig external = StandIns.config("{\"site\": \"\", \"game\": {\"host\": \"h\", \"port\": 25570}, \"update\": {\"key\": \"bad\"}}");
        assertNotNull(external.externalConfigFile);
        assertEquals("", external.siteUrl);
        assertEquals("h", external.serverHost);
        assertEquals(25570, external.serverPort);
        assertEquals("", external.injectorPath);
        assertNull(external.signKey());
        assertTrue(external.servers.isEmpty());
    }

    @Test
    void settingsAreSavedAndLoadedWithDefaultsForABadFile() throws Exception {
        Path dir = Files.createTempDirectory("settings");
        Settings s = Settings.load(dir);
        assertEquals(4096, s.ramMb);
        s.ramMb = 6144;
        s.width = 1600;
        s.fullscreen = true;
        s.afterLaunch = Settings.AfterLaunch.CLOSE;
        s.animations = false;
        s.save();
        Settings again = Settings.load(dir);
        assertEquals(6144, again.ramMb);
        assertEquals(1600, again.width);
        assertTrue(again.fullscreen);
        assertEquals(Settings.AfterLaunch.CLOSE, again.afterLaunch);
        assertFalse(again.animations);

        // Unparsable JSON does not throw; load falls back to defaults, including 4096 MB and the
        // HIDE after-launch choice.
        Files.write(dir.resolve("settings.json"), "{broken".getBytes(StandardCharsets.UTF_8));
        Settings broken = Settings.load(dir);
        assertEquals(4096, broken.ramMb);
        assertEquals(Settings.AfterLaunch.HIDE, broken.afterLaunch);
    }
}
