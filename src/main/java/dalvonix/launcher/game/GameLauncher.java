/*
 * Turns a Manifest, a Session and the user's Settings into a full JVM command line for the game
 * client, then starts it as a child process whose output goes to a log file. buildCommand drives
 * the work. It picks an executable through javaExecutable and fills a placeholder map that subst
 * applies to manifest arguments. It then adds agent flags from authArgs and the classpath from
 * buildClasspath, and chooses the game argument set by comparing the version with 1.20.5 through
 * versionLess. launch runs that command inside gameDir, and crashReportSince can later find a
 * crash report written after a given start time. All fields are final and set in the constructor,
 * so one instance can build commands repeatedly.
 */
package dalvonix.launcher.game;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.Settings;
import dalvonix.launcher.auth.Session;
import dalvonix.launcher.update.Manifest;

/**
 * Строит команду запуска Minecraft из {@link Manifest} и запускает процесс.
 *
 * Для старых версий передаются аргументы main(): --username --version
 * --gameDir --assetsDir --assetIndex --uuid --accessToken --userProperties --userType.
 * В аргументах манифеста подставляются ${...}-плейсхолдеры.
 *
 * Логи клиента пишутся прямо в файл (ProcessBuilder.redirectOutput),
 * поэтому pipe читать не нужно.
 */
public final class GameLauncher {

    private final LauncherConfig cfg;
    private final Path gameDir;
    private final Path assetsDir;
    private final Path java;   // выбранный Java (может быть null = искать самостоятельно)
    private final String host; // куда заходить; "" = не автоподключаться
    private final int port;

    public GameLauncher(LauncherConfig cfg, Path gameDir) {
        // Short form: assets sit under gameDir/assets, no Java is preselected, so javaExecutable
        // searches for one, and the auto-connect address comes from the config.
        this(cfg, gameDir, gameDir.resolve("assets"), null, cfg.serverHost, cfg.serverPort);
    }

    public GameLauncher(LauncherConfig cfg, Path gameDir, Path assetsDir,
                        Path java, String host, int port) {
        this.cfg = cfg;
        this.gameDir = gameDir;
        this.assetsDir = assetsDir;
        this.java = java;
        // A null host becomes empty, so the isEmpty check in buildCommand never throws; an empty
        // host turns auto-connect off.
        this.host = host == null ? "" : host;
        this.port = port;
    }

    /** Аргументы authlib-injector и http.agent — только если манифест не задаёт их сам. */
    List<String> authArgs(Manifest m, Session s) throws IOException {
        List<String> out = new ArrayList<String>();
        // Offline sessions, or a config missing either the injector path or the yggdrasil URL, get
        // no agent flags; the result is then an empty list, never null.
        if (s.offline || cfg.injectorPath.isEmpty() || cfg.yggdrasilUrl.isEmpty()) {
            return out;
        }
        boolean injectorInManifest = false;
        boolean httpAgentInManifest = false;
        // Scans the manifest JVM arguments so the launcher never adds a second javaagent or
        // http.agent flag; the |= keeps a flag true once any argument has matched.
        for (String a : m.jvmArgs) {
            injectorInManifest |= a.startsWith("-javaagent:") && a.contains("authlib-injector");
            httpAgentInManifest |= a.startsWith("-Dhttp.agent=");
        }
        if (!injectorInManifest) {
            Path injector = Paths.get(cfg.injectorPath);
            // A relative injectorPath is resolved against gameDir, so "libs/agent.jar" becomes
            // gameDir/libs/agent.jar.
            if (!injector.isAbsolute()) {
                injector = gameDir.resolve(injector);
            }
            // Throwing here aborts buildCommand and therefore launch, instead of starting a JVM
            // that cannot load the agent.
            if (!Files.isRegularFile(injector)) {
                throw new IOException("Не найден authlib-injector: " + injector);
            }
            // The agent argument is the absolute normalised jar path, then "=", then the yggdrasil
            // URL, which the agent receives as its option string.
            out.add("-javaagent:" + injector.toAbsolutePath().normalize()
                    + "=" + cfg.yggdrasilUrl);
        }
        if (!httpAgentInManifest) {
            out.add("-Dhttp.agent=DalvoNix-Launcher/2.6.0");
        }
        return out;
    }

    /** Полная командная строка запуска. */
    public List<String> buildCommand(Manifest m, Session s, Settings st) throws IOException {
        // Versions from 1.20.5 upward use the modern argument set: "1.20.1" compares less, so
        // modernArgs is false, while "1.21" is not less (21 > 20), so modernArgs is true.
        boolean modernArgs = !versionLess(m.minecraftVersion, "1.20.5");

        // Values for ${name} tokens in manifest arguments; nativesDir is resolved against gameDir,
        // so a relative path from the manifest works.
        Map<String, String> v = new HashMap<String, String>();
        v.put("username", s.username);
        v.put("uuid", s.uuid);
        v.put("accessToken", s.accessToken);
        v.put("gameDir", gameDir.toString());
        v.put("assetsDir", assetsDir.toString());
        v.put("assetIndex", m.assetIndex);
        v.put("version", m.versionName);
        v.put("nativesDir", gameDir.resolve(m.nativesDir).toString());

        List<String> args = new ArrayList<String>();
        // The executable must come first; javaExecutable throws if it finds no usable Java, which
        // stops the launch.
        args.add(javaExecutable(m).toString());

        args.add("-Xms512M");
        // The heap starts at 512 MB and is capped at the user's RAM setting in megabytes.
        args.add("-Xmx" + st.ramMb + "M");
        args.add("-Djava.library.path=" + v.get("nativesDir"));

        // свойства FML — только для версий до 1.20.5
        if (!modernArgs) {
            args.add("-Dfml.ignoreInvalidMinecraftCertificates=true");
            args.add("-Dfml.ignorePatchDiscrepancies=true");
        }

        // Кодировка UTF-8 подставляется, только если манифест не задаёт свою.
        boolean fileEncodingFromManifest = false;
        for (String a : m.jvmArgs) {
            // Placeholders are substituted before the check, so it sees the same text the child
            // JVM will receive.
            String resolved = subst(a, v);
            if (resolved.equals("-Dfile.encoding") || resolved.startsWith("-Dfile.encoding=")) {
                fileEncodingFromManifest = true;
                break;
            }
        }
        if (!fileEncodingFromManifest) {
            args.add("-Dfile.encoding=UTF-8");
        }

        // Launcher-owned agent flags go before the manifest JVM arguments; every manifest argument
        // is substituted again here because the scan above may stop early.
        args.addAll(authArgs(m, s));
        for (String a : m.jvmArgs) {
            args.add(subst(a, v));
        }

        args.add("-cp");
        // buildClasspath throws if any listed file is missing, so an incomplete install fails
        // before any process starts.
        args.add(buildClasspath(m));
        // Everything after the main class goes to the game's main method, not to the JVM.
        args.add(m.mainClass);

        // аргументы, общие для всех версий
        args.add("--username"); args.add(s.username);
        args.add("--version"); args.add(m.versionName);
        args.add("--gameDir"); args.add(v.get("gameDir"));
        args.add("--assetsDir"); args.add(v.get("assetsDir"));
        args.add("--assetIndex"); args.add(m.assetIndex);
        args.add("--uuid"); args.add(s.uuid);
        args.add("--accessToken"); args.add(s.accessToken);
        // только для версий до 1.20.5
        if (!modernArgs) {
            args.add("--userProperties"); args.add("{}");
            // The user type follows the session: offline sessions get "legacy".
            args.add("--userType"); args.add(s.offline ? "legacy" : "mojang");
        }

        // аргументы из манифеста
        for (String a : m.gameArgs) {
            // Manifest game arguments come after the fixed ones, each with placeholders
            // substituted.
            args.add(subst(a, v));
        }

        // Fullscreen and an explicit window size are exclusive; width and height are sent only in
        // windowed mode.
        if (st.fullscreen) {
            args.add("--fullscreen");
        } else {
            args.add("--width"); args.add(String.valueOf(st.width));
            args.add("--height"); args.add(String.valueOf(st.height));
        }

        // автоподключение к серверу при запуске
        if (st.autoConnect && !host.isEmpty()) {
            if (modernArgs) {
                args.add("--quickPlayMultiplayer");
                args.add(host + ":" + port);
            } else {
                args.add("--server"); args.add(host);
                args.add("--port"); args.add(String.valueOf(port));
            }
        }
        return args;
    }

    /** Запускает процесс. Лог клиента — logs/launcher-game.log. */
    public Process launch(Manifest m, Session s, Settings st) throws IOException {
        List<String> cmd = buildCommand(m, s, st);
        // The logs folder must exist before output is redirected to a file inside it, otherwise
        // start fails.
        Files.createDirectories(gameDir.resolve("logs"));

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(gameDir.toFile());
        // stderr is merged into stdout so both land in one log, and redirecting to a File
        // truncates the previous launch's log.
        pb.redirectErrorStream(true);
        pb.redirectOutput(logFile().toFile());

        return pb.start();
    }

    public Path logFile() {
        return gameDir.resolve("logs").resolve("launcher-game.log");
    }

    /** Crash-report, появившийся после запуска в {@code crash-reports/}, либо {@code null}. */
    public Path crashReportSince(long startedAt) {
        Path dir = gameDir.resolve("crash-reports");
        if (!Files.isDirectory(dir)) return null;

        Path newest = null;
        // The threshold starts at startedAt, in epoch milliseconds like toMillis, so only files
        // modified at or after launch count; each newer match raises the threshold, and the latest
        // one wins.
        long newestTime = startedAt;
        // Only .txt files in crash-reports are considered.
        try (DirectoryStream<Path> st = Files.newDirectoryStream(dir, "*.txt")) {
            for (Path p : st) {
                long t = Files.getLastModifiedTime(p).toMillis();
                if (t >= newestTime) {
                    newestTime = t;
                    newest = p;
                }
            }
        } catch (IOException ignored) {
            // папку прочитать не вышло — возвращаем то, что успели найти
        }
        return newest;
    }

    /* ---------- classpath ---------- */

    private String buildClasspath(Manifest m) throws IOException {
        StringBuilder cp = new StringBuilder();
        List<String> missing = new ArrayList<String>();
        for (String rel : m.classpath) {
            // Manifest entries use "/", which is converted to the platform separator before
            // resolving against gameDir.
            Path p = gameDir.resolve(rel.replace('/', File.separatorChar));
            // Missing files are collected instead of thrown at once, so the error can give the
            // total count and the first missing path.
            if (!Files.isRegularFile(p)) {
                missing.add(rel);
                continue;
            }
            // The platform path separator goes only between entries, never before the first.
            if (cp.length() > 0) {
                cp.append(File.pathSeparatorChar);
            }
            cp.append(p);
        }
        if (!missing.isEmpty()) {
            throw new IOException("Не хватает файлов клиента (" + missing.size()
                    + "), первый: " + missing.get(0));
        }
        return cp.toString();
    }

    /* ---------- Java ---------- */

    /**
     * Порядок поиска: game.java из конфига, Java из конструктора, Java из манифеста
     * (если лежит локально), %JAVA8_HOME%, стандартные пути установки на Windows,
     * собственная JVM лаунчера, если это Java 8.
     */
    public Path javaExecutable(Manifest m) throws IOException {
        boolean win = cfg.isWindows();
        // On Windows the windowless javaw.exe is used, elsewhere plain java; every later lookup
        // uses this name.
        String exe = win ? "javaw.exe" : "java";

        // game.java из конфига — путь к домашней папке Java или к javaw/java.
        // Берётся раньше всего: если человек указал, надо попробовать именно это.
        if (!cfg.javaOverride.isEmpty()) {
            Path override = Paths.get(cfg.javaOverride);
            // A directory override is treated as a Java home, so its bin/<exe> is used.
            if (Files.isDirectory(override)) {
                override = override.resolve("bin").resolve(exe);
            }
            if (Files.isRegularFile(override)) {
                return override;
            }
            // A set but unusable override ends the search here rather than falling back to the
            // other sources.
            throw new IOException("game.java указывает на несуществующий файл: " + cfg.javaOverride);
        }

        // Java, переданная в конструктор
        if (java != null) {
            // The path passed to the constructor is returned as is, without a file check.
            return java;
        }

        // 1. что прислал сервер в manifest.json — если уже лежит локально
        String rel = win ? m.javaWindows : m.javaOther;
        // A null manifest entry for this platform skips straight to the environment variable.
        if (rel != null) {
            Path p = gameDir.resolve(rel.replace('/', File.separatorChar));
            if (Files.isRegularFile(p)) {
                if (!win) {
                    // Downloaded binaries on non-Windows systems may lack the execute bit, so it
                    // is set before the path is returned.
                    p.toFile().setExecutable(true);
                }
                return p;
            }
        }

        // 2. JAVA8_HOME
        String home = System.getenv("JAVA8_HOME");
        if (home != null) {
            Path p = Paths.get(home, "bin", exe);
            if (Files.isRegularFile(p)) return p;
        }

        // 3. стандартные пути установки на Windows
        if (win) {
            String[] roots = {
                    System.getenv("ProgramFiles"),
                    System.getenv("ProgramFiles(x86)"),
            };
            String[] vendors = {"Eclipse Adoptium", "Java", "AdoptOpenJDK", "Zulu"};
            // The order of roots, then vendors, decides precedence; the first folder holding a
            // Java 8 wins.
            for (String root : roots) {
                if (root == null) continue;
                for (String vendor : vendors) {
                    Path found = findJava8(Paths.get(root, vendor), exe);
                    if (found != null) return found;
                }
            }
        }

        // 4. Java, под которой крутится сам лаунчер
        Path self = Paths.get(System.getProperty("java.home"), "bin", exe);
        // The launcher's own JVM is used only when it reports a 1.8 version string.
        if (System.getProperty("java.version", "").startsWith("1.8")) {
            return self;
        }

        throw new IOException("Не найдена Java 8 (нужна для Forge 1.7.10). "
                + "Установите Temurin 8 или задайте JAVA8_HOME.");
    }

    private static Path findJava8(Path vendorDir, String exe) {
        // A missing vendor folder yields null, so the caller moves on to the next vendor.
        if (!Files.isDirectory(vendorDir)) return null;
        Path best = null;
        try (DirectoryStream<Path> st = Files.newDirectoryStream(vendorDir)) {
            for (Path jdk : st) {
                String n = jdk.getFileName().toString().toLowerCase();
                // This matches folder names like "jdk-8u402", "jre1.8.0_401" or anything
                // containing "8.0." that is not part of another version, such as "jdk-18.0.2".
                boolean is8 = n.startsWith("jdk-8") || n.startsWith("jre-8")
                        || n.startsWith("jdk1.8") || n.startsWith("jre1.8")
                        || n.matches(".*(^|[^0-9.])8\\.0\\..*");
                Path exePath = jdk.resolve("bin").resolve(exe);
                if (is8 && Files.isRegularFile(exePath)) {
                    // Among several Java 8 folders, the lexicographically greatest lower-case name
                    // wins, for example "jdk-8u402" over "jdk-8u392". best's grandparent is the
                    // JDK folder it came from.
                    if (best == null || n.compareTo(best.getParent().getParent().getFileName()
                            .toString().toLowerCase()) > 0) {
                        best = exePath;
                    }
                }
            }
        } catch (IOException ignored) {
            // недоступную папку просто пропускаем
        }
        return best;
    }

    /* ---------- утилиты ---------- */

    private static String subst(String arg, Map<String, String> vars) {
        // Plain text replacement of every ${key} in the map; placeholders with no matching key
        // stay as written.
        String out = arg;
        for (Map.Entry<String, String> e : vars.entrySet()) {
            out = out.replace("${" + e.getKey() + "}", e.getValue());
        }
        return out;
    }

    /** Сравнение версий Minecraft вида "1.20.x" / "1.7.10". */
    public static boolean versionLess(String a, String b) {
        // Parts are split on dots and a missing part counts as 0, so "1.20" and "1.20.0" are equal
        // and the result is false.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? parse(pa[i]) : 0;
            int nb = i < pb.length ? parse(pb[i]) : 0;
            // The first differing part decides; if all parts are equal, a is not less than b.
            if (na != nb) return na < nb;
        }
        return false;
    }

    private static int parse(String s) {
        try {
            // Non-digits are stripped first, so "5a" parses as 5. A part with no digits leaves an
            // empty string, whose NumberFormatException maps to 0.
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
