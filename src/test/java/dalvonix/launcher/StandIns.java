/*
 * Shared test setup: start brings up the local site and two status servers once per JVM, with the
 * static started flag read and set under the class lock so concurrent test classes do not start
 * them twice. config loads a LauncherConfig through the external-file system property, and await
 * polls a condition until it holds.
 */
package dalvonix.launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.Site;
import stubs.Status;

/** Starts the stand-ins of stubs/ once per test run, and small helpers the tests share. */
public final class StandIns {
    public static final Path UPDATE_JAR = Paths.get("target/test-update.jar");
    private static boolean started;

    private StandIns() {}

    /** The site on localhost:8443 (serving UPDATE_JAR as the update) and the two status servers. */
    public static synchronized void start() throws Exception {
        if (started) return;
        // The update jar must exist before Site.start, which is given its path to serve.
        Files.write(UPDATE_JAR, "stand-in launcher update".getBytes(StandardCharsets.UTF_8));
        Site.start(8443, Paths.get("stubs"), UPDATE_JAR);
        Status.start(25565, 37, 200);
        Status.start(25566, 12, 100);
        // Set only after every start call returned, so a failed start is tried again by the next
        // caller.
        started = true;
    }

    /** A config loaded the way -Ddalvonix.config loads it, from this JSON text. */
    public static LauncherConfig config(String json) throws Exception {
        Path file = Files.createTempFile("launcher", ".json");
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("dalvonix.config", file.toString());
        try {
            return LauncherConfig.load();
        } finally {
            // Cleared in finally so later LauncherConfig.load calls get the bundled config again,
            // even when loading throws.
            System.clearProperty("dalvonix.config");
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // Polls every 50 ms for up to 20 s, then fails the test.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
