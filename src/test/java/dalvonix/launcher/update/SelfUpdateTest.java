/*
 * Checks SelfUpdate. The signed latest.json is accepted only with the configured public key and
 * only when the launcher runs from the exe. A download is verified by hash and leaves a .sha256
 * sidecar. The restart command carries the config and handoff marks, and the handoff picks the
 * newest jar whose sidecar matches. Each test starts with the exe property set and an empty
 * launcher-updates dir, and the property is cleared afterwards.
 */
package dalvonix.launcher.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.StandIns;
import dalvonix.launcher.util.Hashing;

class SelfUpdateTest {
    /**
     * This is the launcher-updates dir under the data dir. fromExe empties it so that jars left by
     * other tests cannot sway newest().
     */
    private Path updates;

    @BeforeEach
    void fromExe() throws Exception {
        StandIns.start();
        System.setProperty("dalvonix.exe", "DalvoNixLauncher.exe");
        updates = LauncherConfig.load().dataDir().resolve("launcher-updates");
        // Files.delete fails on a non-empty subdirectory, so only plain files are expected here.
        if (Files.isDirectory(updates)) {
            try (java.util.stream.Stream<Path> old = Files.list(updates)) {
                // The Iterable cast lets a for-each walk the stream, and the try closes it, as
                // Files.list requires.
                for (Path p : (Iterable<Path>) old::iterator) Files.delete(p);
            }
        }
    }

    @AfterEach
    void notFromExe() {
        System.clearProperty("dalvonix.exe");
    }

    @Test
    void checkAcceptsTheSignedManifestOnlyWithItsKey() throws Exception {
        LauncherConfig config = LauncherConfig.load();
        SelfUpdate.Release release = SelfUpdate.check(config);
        // Version, hash and size must match what latest.json lists for StandIns.UPDATE_JAR.
        assertEquals("2.7.0", release.version);
        assertEquals(Hashing.sha256(StandIns.UPDATE_JAR), release.sha256);
        assertEquals(Files.size(StandIns.UPDATE_JAR), release.size);

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        // A fresh RSA key cannot verify a signature made with the configured one, and check then
        // returns null rather than throwing.
        String other = Base64.getEncoder().encodeToString(gen.generateKeyPair().getPublic().getEncoded());
        assertNull(SelfUpdate.check(StandIns.config("{\"update\": {\"url\": \"https://localhost:8443/launcher/latest.json\", \"key\": \"" + other + "\"}}")));
        System.clearProperty("dalvonix.exe");
        // Without the exe property, check returns null even with the right key.
        assertNull(SelfUpdate.check(config));
    }

    @Test
    void downloadVerifiesAndWritesTheSidecar() throws Exception {
        LauncherConfig config = LauncherConfig.load();
        SelfUpdate.Release release = SelfUpdate.check(config);
        List<Long> progress = new ArrayList<>();
        // progress receives byte counts, and the last one equals release.size.
        Path jar = SelfUpdate.download(config, release, progress::add);
        assertEquals(updates.resolve("launcher-2.7.0.jar"), jar);
        // The sidecar is compared whole, so it must hold exactly the hex hash in ASCII with no
        // newline.
        assertEquals(release.sha256, new String(Files.readAllBytes(updates.resolve("launcher-2.7.0.jar.sha256")), StandardCharsets.US_ASCII));
        assertEquals(release.size, (long) progress.get(progress.size() - 1));

        // Release's four-argument constructor (version, url, sha256, size) is reached by
        // reflection to build a release with a hash the served jar does not have.
        java.lang.reflect.Constructor<SelfUpdate.Release> bad = SelfUpdate.Release.class
                .getDeclaredConstructor(String.class, String.class, String.class, long.class);
        bad.setAccessible(true);
        SelfUpdate.Release tampered = bad.newInstance("2.8.0", release.url, "0".repeat(64), release.size);
        assertThrows(IOException.class, () -> SelfUpdate.download(config, tampered, p -> { }));
        // A failed download removes both the target jar and its .part file.
        assertFalse(Files.exists(updates.resolve("launcher-2.8.0.jar")));
        assertFalse(Files.exists(updates.resolve("launcher-2.8.0.jar.part")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void restartCarriesTheExternalConfigAndTheHandoffMark() throws Exception {
        LauncherConfig config = StandIns.config("{}");
        // restartCommand is a private static method taking the config and the new jar, so invoke
        // gets a null target.
        Method command = SelfUpdate.class.getDeclaredMethod("restartCommand", LauncherConfig.class, Path.class);
        command.setAccessible(true);
        List<String> cmd = (List<String>) command.invoke(null, config, updates.resolve("launcher-2.7.0.jar"));
        assertTrue(cmd.contains("-Ddalvonix.config=" + config.externalConfigFile), cmd.toString());
        assertTrue(cmd.contains("-Ddalvonix.exe=DalvoNixLauncher.exe"));
        assertTrue(cmd.contains("-Ddalvonix.handoff=2.6.0"));
        // The element after -jar is the new jar's absolute, normalized path, so the restart does
        // not depend on the working directory.
        assertEquals(updates.resolve("launcher-2.7.0.jar").toAbsolutePath().normalize().toString(), cmd.get(cmd.indexOf("-jar") + 1));
    }

    @Test
    void handoffPicksTheNewestVerifiedJar() throws Exception {
        Files.createDirectories(updates);
        // newest must compare versions as well as verify sidecars. 2.7.0 beats the equally valid
        // 2.5.0, while the higher 2.7.5 and 2.8.0 fail verification.
        for (String v : new String[]{"2.5.0", "2.7.0", "2.7.5", "2.8.0"}) {
            Path jar = updates.resolve("launcher-" + v + ".jar");
            // Each jar's content is its own version string, so every jar has a different hash.
            Files.write(jar, v.getBytes(StandardCharsets.US_ASCII));
            // 2.8.0 does not match its sidecar, and 2.7.5 has none.
            String sha = v.equals("2.8.0") ? "0".repeat(64) : Hashing.sha256(jar);
            if (!v.equals("2.7.5")) Files.write(updates.resolve("launcher-" + v + ".jar.sha256"), sha.getBytes(StandardCharsets.US_ASCII));
        }
        Method newest = SelfUpdate.class.getDeclaredMethod("newest", LauncherConfig.class);
        newest.setAccessible(true);
        assertEquals(updates.resolve("launcher-2.7.0.jar"), newest.invoke(null, LauncherConfig.load()));
    }
}
