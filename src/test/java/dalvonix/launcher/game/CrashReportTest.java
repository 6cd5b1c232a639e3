/*
 * Runs the first server's game with a crash flag and checks that crashReportSince finds only a
 * report written after the given start time. The game files come from Manifest.sync into a temp
 * directory, and an older report dated one minute back must be ignored.
 */
package dalvonix.launcher.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.Settings;
import dalvonix.launcher.StandIns;
import dalvonix.launcher.auth.Session;
import dalvonix.launcher.servers.ServerEntry;
import dalvonix.launcher.servers.ServerList;
import dalvonix.launcher.update.Manifest;

class CrashReportTest {
    @Test
    void theReportOfACrashingRunIsFoundAndOlderOnesAreNot() throws Exception {
        StandIns.start();
        LauncherConfig config = LauncherConfig.load();
        ServerEntry techno = ServerList.from(config).get(0);
        Path dir = Files.createTempDirectory("game");
        Manifest m = Manifest.load(techno, dir);
        m.sync(dir, techno.filesBase(), false, p -> { });
        GameLauncher game = new GameLauncher(config, dir);
        Path old = Files.createDirectories(dir.resolve("crash-reports")).resolve("crash-old.txt");
        Files.write(old, new byte[]{1});
        // Set a minute before started, so it must not count as new.
        Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 60_000));
        long started = System.currentTimeMillis();
        assertNull(game.crashReportSince(started));

        // Output is discarded with stderr merged into it, so the child cannot block on a full pipe
        // while waitFor waits.
        ProcessBuilder pb = new ProcessBuilder(game.buildCommand(m, new Session("Steve", "u1", "t", true), Settings.load(dir)))
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("DALVONIX_GAME_CRASH", "1");
        // With the variable set, the game exits with status 1 and leaves a report ending in
        // -client.txt.
        assertEquals(1, pb.start().waitFor());
        Path report = game.crashReportSince(started);
        assertTrue(report.getFileName().toString().endsWith("-client.txt"));
    }
}
