/*
 * Tests how GameLauncher builds the java command line from a manifest, a session and settings: an
 * older and a newer game version, online and offline sessions, missing files, and the Windows
 * search for a Java 8 runtime. Each test gets a config from StandIns.config naming the injector
 * jar and its auth URL, a temp game directory holding the files the command needs, and a minimal
 * manifest from the manifest helper.
 */
package dalvonix.launcher.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.Settings;
import dalvonix.launcher.StandIns;
import dalvonix.launcher.auth.Session;
import dalvonix.launcher.update.Manifest;

class GameLauncherTest {
    /**
     * The injector path is relative to the game directory, and the yggdrasil URL becomes the
     * agent's argument.
     */
    private static final String CONFIG = "{\"game\": {\"injector\": \"authlib-injector.jar\", \"yggdrasil\": \"https://localhost:8443/yggdrasil\"}}";

    /**
     * jvmArgs is raw JSON array content, so a test can add its own entries; the pack version is
     * "pack-" plus the game version, and that is what ${version} expands to in the output.
     */
    private static Manifest manifest(String version, String jvmArgs) throws IOException {
        return Manifest.parse("{\"minecraft\": \"" + version + "\", \"version\": \"pack-" + version + "\", \"assetIndex\": \"idx\","
                + " \"mainClass\": \"net.minecraft.Main\", \"classpath\": [\"libraries/game.jar\"],"
                + " \"jvmArgs\": [" + jvmArgs + "], \"gameArgs\": [\"--tweak\", \"${version}\"]}");
    }

    /**
     * The files only need to exist; one byte each satisfies the existence checks in buildCommand.
     */
    private static Path gameDir() throws IOException {
        Path dir = Files.createTempDirectory("game");
        Files.createDirectories(dir.resolve("libraries"));
        Files.write(dir.resolve("libraries/game.jar"), new byte[]{1});
        Files.write(dir.resolve("authlib-injector.jar"), new byte[]{1});
        return dir;
    }

    @Test
    void legacyCommandWithInjectorSizeAndAutoConnect() throws Exception {
        LauncherConfig config = StandIns.config(CONFIG);
        Path dir = gameDir();
        Settings st = Settings.load(dir);
        st.ramMb = 3072;
        // This constructor also takes an assets directory, a null, and the server host and port to
        // connect to.
        List<String> cmd = new GameLauncher(config, dir, dir.resolve("assets"), null, "play.example", 25570)
                .buildCommand(manifest("1.7.10", ""), new Session("Steve", "u1", "tok", false), st);
        // ramMb 3072 becomes -Xmx3072M.
        assertTrue(cmd.contains("-Xmx3072M"));
        // The older version gets the patch-discrepancy flag and the --userType argument; the newer
        // test checks that both are absent.
        assertTrue(cmd.contains("-Dfml.ignorePatchDiscrepancies=true"));
        // The agent is the absolute, normalized injector path followed by = and the auth URL from
        // the config.
        assertTrue(cmd.contains("-javaagent:" + dir.resolve("authlib-injector.jar").toAbsolutePath().normalize() + "=https://localhost:8443/yggdrasil"));
        assertTrue(cmd.contains("-Dhttp.agent=DalvoNix-Launcher/2.6.0"));
        // Everything from the main class on is the game's own arguments, joined for substring
        // checks.
        String tail = String.join(" ", cmd.subList(cmd.indexOf("net.minecraft.Main"), cmd.size()));
        assertTrue(tail.contains("--userType mojang"));
        assertTrue(tail.contains("--tweak pack-1.7.10"));
        // Without fullscreen the size comes from the default settings, 1280 by 720, and
        // auto-connect puts --server and --port at the very end.
        assertTrue(tail.endsWith("--width 1280 --height 720 --server play.example --port 25570"), tail);
    }

    @Test
    void modernCommandFullscreenQuickPlayAndManifestAgent() throws Exception {
        LauncherConfig config = StandIns.config(CONFIG);
        Path dir = gameDir();
        Settings st = Settings.load(dir);
        st.fullscreen = true;
        List<String> cmd = new GameLauncher(config, dir, dir.resolve("assets"), null, "play.example", 25570)
                .buildCommand(manifest("1.21.1", "\"-javaagent:authlib-injector-1.2.jar\""), new Session("Alex", "u2", "tok", false), st);
        assertFalse(cmd.contains("-Dfml.ignorePatchDiscrepancies=true"));
        assertFalse(cmd.contains("--userType"));
        // The manifest already brings an agent, so the launcher adds none of its own and exactly
        // one -javaagent remains.
        assertEquals(1, cmd.stream().filter(a -> a.startsWith("-javaagent:")).count());
        // Newer versions connect through --quickPlayMultiplayer host:port, with --fullscreen right
        // before it.
        assertTrue(String.join(" ", cmd).endsWith("--fullscreen --quickPlayMultiplayer play.example:25570"));

        Session offline = new Session("Alex", "u2", "tok", true);
        st.autoConnect = false;
        List<String> plain = new GameLauncher(config, dir, dir.resolve("assets"), null, "play.example", 25570)
                .buildCommand(manifest("1.21.1", ""), offline, st);
        // An offline session gets neither the agent nor the http.agent property, and with
        // auto-connect off there are no quick-play arguments.
        assertFalse(plain.stream().anyMatch(a -> a.startsWith("-javaagent:") || a.startsWith("-Dhttp.agent")));
        assertFalse(plain.contains("--quickPlayMultiplayer"));
    }

    @Test
    void missingClasspathFileAndInjectorFail() throws Exception {
        LauncherConfig config = StandIns.config(CONFIG);
        Path dir = gameDir();
        Settings st = Settings.load(dir);
        Session s = new Session("Steve", "u1", "tok", false);
        Files.delete(dir.resolve("libraries/game.jar"));
        IOException missing = assertThrows(IOException.class,
                () -> new GameLauncher(config, dir).buildCommand(manifest("1.7.10", ""), s, st));
        // The message names the missing file by its path relative to the game directory.
        assertTrue(missing.getMessage().contains("libraries/game.jar"));
        Files.delete(dir.resolve("authlib-injector.jar"));
        // With both files gone the injector message comes first, so the injector is checked before
        // the classpath.
        assertTrue(assertThrows(IOException.class, () -> new GameLauncher(config, dir).buildCommand(manifest("1.7.10", ""), s, st))
                .getMessage().startsWith("Не найден authlib-injector"));
    }

    @Test
    void windowsSearchTakesJava8NotJava18() throws Exception {
        Path vendor = Files.createTempDirectory("Eclipse Adoptium");
        Files.createDirectories(vendor.resolve("jdk-18.0.2.101-hotspot/bin"));
        Files.write(vendor.resolve("jdk-18.0.2.101-hotspot/bin/javaw.exe"), new byte[]{1});
        // findJava8 is private and static, so reflection calls it with a null receiver; it takes a
        // folder to search and the executable name.
        Method find = GameLauncher.class.getDeclaredMethod("findJava8", Path.class, String.class);
        find.setAccessible(true);
        // Only a version 18 folder exists, and the digit 8 inside 18 must not count as a match, so
        // the result is null.
        assertNull(find.invoke(null, vendor, "javaw.exe"));
        Files.createDirectories(vendor.resolve("zulu8.78.0.19-ca-jdk8.0.412-win_x64/bin"));
        Files.write(vendor.resolve("zulu8.78.0.19-ca-jdk8.0.412-win_x64/bin/javaw.exe"), new byte[]{1});
        // Once a version 8 folder exists it is found, and the result is the executable path inside
        // its bin.
        assertEquals(vendor.resolve("zulu8.78.0.19-ca-jdk8.0.412-win_x64/bin/javaw.exe"), find.invoke(null, vendor, "javaw.exe"));
    }
}
