/*
 * STAND-IN for the Minecraft client (a host program that is not rebuilt here). Prints its JVM
 * options and arguments, stays DALVONIX_GAME_SECONDS seconds (5 by default) and exits 0; with
 * DALVONIX_GAME_CRASH set it writes crash-reports/crash-<time>-client.txt first and exits 1.
 * Its jar also names it as Premain-Class, so it stands in for authlib-injector as -javaagent.
 */
package stubs;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Game {
    /**
     * As an agent it only prints the API URL, whereas authlib-injector redirects the game's
     * authentication to that API.
     */
    public static void premain(String apiUrl) {
        System.out.println("[agent] authlib-injector stand-in, API " + apiUrl);
    }

    /**
     * Unlike the real client, it only prints its options and arguments and sleeps.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("[game] JVM options: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        System.out.println("[game] arguments: " + String.join(" ", args));
        if (System.getenv("DALVONIX_GAME_CRASH") != null) {
            Path dir = Files.createDirectories(Paths.get("crash-reports"));
            Path report = dir.resolve("crash-" + System.currentTimeMillis() + "-client.txt");
            Files.write(report, ("---- Minecraft Crash Report (stand-in) ----\nArguments: "
                    + String.join(" ", args) + "\n").getBytes(StandardCharsets.UTF_8));
            System.out.println("[game] crashed, report: " + report.toAbsolutePath());
            System.exit(1);
        }
        String seconds = System.getenv("DALVONIX_GAME_SECONDS");
        Thread.sleep(1000L * (seconds == null ? 5 : Integer.parseInt(seconds)));
        System.out.println("[game] exit");
    }
}
