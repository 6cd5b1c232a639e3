/*
 * Checks Manifest against the techno server's files at localhost:8443. A sync downloads what is
 * missing and reports progress. A quick sync misses same-size damage that a full sync repairs. A
 * download whose hash does not match is refused and leaves no file behind.
 */
package dalvonix.launcher.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.StandIns;
import dalvonix.launcher.servers.ServerEntry;
import dalvonix.launcher.servers.ServerList;
import dalvonix.launcher.util.Hashing;

class ManifestSyncTest {
    @BeforeAll
    static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    void syncFetchesMissingFilesAndOnlyAFullCheckFindsSameSizeDamage() throws Exception {
        ServerEntry techno = ServerList.from(LauncherConfig.load()).get(0);
        Path dir = Files.createTempDirectory("game");
        Manifest m = Manifest.load(techno, dir);
        assertEquals("stubs.Game", m.mainClass);
        List<Double> progress = new ArrayList<>();
        // sync returns how many files it fetched: both files are missing from the empty dir at
        // first, and none are fetched once they match.
        assertEquals(2, m.sync(dir, techno.filesBase(), false, progress::add));
        assertEquals(1.0, progress.get(progress.size() - 1));
        Path jar = dir.resolve("libraries/game.jar");
        assertEquals(m.files.get(0).sha256, Hashing.sha256(jar));
        assertEquals(0, m.sync(dir, techno.filesBase(), false, p -> { }));

        byte[] damaged = Files.readAllBytes(jar);
        // One flipped bit in the middle keeps the size, so the quick sync (false) still counts the
        // file as fine and only the full check (true) downloads it again.
        damaged[damaged.length / 2] ^= 1;
        Files.write(jar, damaged);
        assertEquals(0, m.sync(dir, techno.filesBase(), false, p -> { }));
        assertEquals(1, m.sync(dir, techno.filesBase(), true, p -> { }));
        assertEquals(m.files.get(0).sha256, Hashing.sha256(jar));
    }

    @Test
    void aDownloadThatDoesNotMatchItsHashFails() throws Exception {
        Path dir = Files.createTempDirectory("game");
        Manifest m = Manifest.parse("{\"mainClass\": \"M\", \"files\": [{\"path\": \"libraries/game.jar\", \"sha256\": \""
                + "0".repeat(64) + "\", \"size\": 10}]}");
        // The downloaded bytes are checked against the manifest hash, and a mismatch throws with
        // the file's path in the message.
        IOException e = assertThrows(IOException.class,
                () -> m.sync(dir, "https://localhost:8443/servers/techno/", false, p -> { }));
        assertTrue(e.getMessage().contains("libraries/game.jar"));
        // Neither the target nor its .part file may remain after the failed download.
        assertFalse(Files.exists(dir.resolve("libraries/game.jar")));
        assertFalse(Files.exists(dir.resolve("libraries/game.jar.part")));
        // A manifest with only an empty files list is rejected when parsed.
        assertThrows(IOException.class, () -> Manifest.parse("{\"files\": []}"));
    }
}
