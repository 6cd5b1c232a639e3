package dalvonix.launcher.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.game.GameLauncher;
import dalvonix.launcher.util.Hashing;
import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;
import dalvonix.launcher.util.Log;
import dalvonix.launcher.util.Signatures;

/**
 * Самообновление лаунчера, запущенного из DalvoNixLauncher.exe: проверяет подписанный manifest, скачивает jar с
 * проверкой SHA-256 и запускает новый процесс со скачанным jar. При запуске не из exe (`java -jar`) обновления не
 * проверяются.
 */
public final class SelfUpdate {

    /**
     * Only full names such as launcher-2.7.0.jar match, so .part and .sha256 files never do; group
     * 1 is the version.
     */
    private static final Pattern JAR = Pattern.compile("launcher-(\\d+(?:\\.\\d+)*)\\.jar");
    /** Системное свойство, которым handoff-процессу передаётся версия запустившего его лаунчера. */
    private static final String HANDOFF = "dalvonix.handoff";
    /** Пользовательские аргументы запуска, которые надо сохранить при переходе на скачанный jar. */
    private static String[] launchArgs = new String[0];

    /** Результат проверки: версия, ссылка на jar, ожидаемый SHA-256 и размер. */
    public static final class Release {
        public final String version;
        public final String url;
        public final String sha256;
        public final long size;

        Release(String version, String url, String sha256, long size) {
            this.version = version;
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
        }
    }

    private SelfUpdate() {}

    /** Запущен ли лаунчер из DalvoNixLauncher.exe (задано свойство dalvonix.exe). */
    public static boolean fromExe() {
        return !System.getProperty("dalvonix.exe", "").isEmpty();
    }

    private static Path dir(LauncherConfig config) {
        return config.dataDir().resolve("launcher-updates");
    }

    /**
     * В exe (если это не handoff-процесс) запускает самую новую проверенную скачанную версию и возвращает true.
     * Иначе удаляет устаревшие скачанные копии и возвращает false.
     */
    public static boolean handoff(LauncherConfig config, String[] args) {
        // Cloned so that later changes to the caller's array do not alter the arguments passed to
        // the started jar.
        launchArgs = args.clone();
        // A handoff process always has HANDOFF set, so it never starts another copy and launches
        // cannot loop.
        if (fromExe() && System.getProperty(HANDOFF) == null) {
            Path jar = newest(config);
            if (jar == null) {
                cleanup(config);
                return false;
            }
            try {
                start(config, jar);
                return true;
            } catch (IOException e) {
                Log.error("Самообновление: не удалось запустить " + jar, e);
                // On failure the current process continues as the running version.
                return false;
            }
        }
        // Запуск не нужен: убрать скачанные копии не новее текущей версии.
        cleanup(config);
        return false;
    }

    private static Path newest(LauncherConfig config) {
        Path best = null;
        // Starts at the current version, so only strictly newer jars qualify; among several, the
        // highest verified one wins.
        String bestVer = "2.6.0";
        for (Path j : list(config)) {
            String v = version(j);
            if (GameLauncher.versionLess(bestVer, v)) {
                try {
                    // A jar counts only if its .sha256 sidecar is readable and equals the file's
                    // hash; a missing sidecar skips the jar.
                    Path digest = j.resolveSibling(j.getFileName() + ".sha256");
                    String expected = new String(Files.readAllBytes(digest), StandardCharsets.US_ASCII).trim();
                    if (Hashing.sha256(j).equals(expected)) {
                        best = j;
                        bestVer = v;
                    }
                } catch (IOException ignored) {
                }
            }
        }
        return best;
    }

    /** Удаляет скачанные копии не новее текущей версии; в handoff-процессе копию текущей версии оставляет. */
    private static void cleanup(LauncherConfig config) {
        // В handoff-процессе jar текущей версии — это сам запущенный процесс.
        boolean handoffProcess = System.getProperty(HANDOFF) != null;
        for (Path j : list(config)) {
            String v = version(j);
            // Deletes versions not newer than 2.6.0; a handoff process keeps exactly 2.6.0.
            if (!GameLauncher.versionLess("2.6.0", v)
                    && (!handoffProcess || !v.equals("2.6.0"))) {
                try {
                    // The sidecar goes first: if the jar cannot be deleted, it no longer verifies
                    // in newest and is never launched.
                    Files.deleteIfExists(j.resolveSibling(j.getFileName() + ".sha256"));
                    Files.deleteIfExists(j);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static List<Path> list(LauncherConfig config) {
        List<Path> out = new ArrayList<Path>();
        Path d = dir(config);
        if (!Files.isDirectory(d)) {
            return out;
        }
        try (DirectoryStream<Path> s = Files.newDirectoryStream(d, "launcher-*.jar")) {
            for (Path p : s) {
                // The glob also accepts names like launcher-x.jar; the regex keeps only numeric
                // versions.
                if (JAR.matcher(p.getFileName().toString()).matches()) {
                    out.add(p);
                }
            }
        } catch (IOException e) {
            // каталог нельзя прочитать — считаем, что ничего не скачано
        }
        return out;
    }

    private static String version(Path jar) {
        Matcher m = JAR.matcher(jar.getFileName().toString());
        // "0" is not newer than any real version, so such a name is never launched and is deleted
        // by cleanup.
        return m.matches() ? m.group(1) : "0";
    }

    /**
     * Проверяет обновления лаунчера. Возвращает описание более новой версии или {@code null}: запуск не из exe,
     * версия не новее текущей, нет настроенного ключа/адреса, сеть недоступна, подпись не прошла или manifest
     * повреждён. Запущенного jar это не затрагивает.
     */
    public static Release check(LauncherConfig config) {
        if (config.updateUrl.isEmpty() || !fromExe()) {
            return null;
        }
        PublicKey key = config.signKey();
        if (key == null || !LauncherConfig.safeUrl(config.updateUrl)) {
            return null;
        }
        try {
            Http.Response m = Http.get(config.updateUrl);
            if (m.code != 200) {
                return null;
            }
            // The signature covers the body re-encoded as UTF-8, so the body must be valid UTF-8
            // to verify. JSON is parsed only after verification.
            Http.Response sig = Http.get(config.updateUrl + ".sig");
            if (sig.code != 200
                    || !Signatures.verify(key, m.body.getBytes(StandardCharsets.UTF_8), sig.body.trim())) {
                Log.info("Самообновление: подпись latest.json не прошла проверку");
                return null;
            }
            Map<String, Object> root = Json.parseObject(m.body);
            String version = Json.str(root, "version", "");
            // Digits and dots only, so the version is valid in the file name
            // launcher-<version>.jar and matches JAR.
            if (!version.matches("\\d+(\\.\\d+)*") || !GameLauncher.versionLess("2.6.0", version)) {
                return null;
            }
            Object jarValue = root.get("jar");
            if (!(jarValue instanceof Map)) {
                return null;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> jar = (Map<String, Object>) jarValue;
            String url = Json.str(jar, "url", "");
            // Lowercased because download and newest compare hashes by exact string equality.
            String sha = Json.str(jar, "sha256", "").toLowerCase();
            if (!LauncherConfig.safeUrl(url) || !sha.matches("[0-9a-f]{64}")) {
                return null;
            }
            // Size is -1 when absent; download then checks only the hash.
            return new Release(version, url, sha, Json.num(jar, "size", -1L));
        } catch (Exception e) {
            Log.info("Самообновление: проверка не удалась: " + e.getMessage());
            return null;
        }
    }

    /**
     * Скачивает jar и проверяет SHA-256 и длину. Только после этого временный файл переименовывается в
     * launcher-&lt;версия&gt;.jar; при любой ошибке частичный файл удаляется.
     */
    public static Path download(LauncherConfig config, Release release, LongConsumer progress) throws IOException {
        Path dir = dir(config);
        Files.createDirectories(dir);
        Path target = dir.resolve("launcher-" + release.version + ".jar");
        Path tmp = dir.resolve("launcher-" + release.version + ".jar.part");
        MessageDigest digest = Hashing.sha256();
        long total = 0;
        HttpURLConnection c = Http.open(release.url);
        // Raises the 30 s read timeout from Http.open for the large file.
        c.setReadTimeout(60_000);
        try {
            if (c.getResponseCode() != 200) {
                throw new IOException("файл обновления: HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    total += n;
                    // Receives the running total of bytes, not the size of this chunk.
                    progress.accept(total);
                }
            }
        } catch (IOException e) {
            Files.deleteIfExists(tmp);
            throw e;
        } finally {
            c.disconnect();
        }
        String got = Hashing.hex(digest.digest());
        // Length is checked only when size > 0. For example, size -1 checks the hash alone.
        if (!got.equals(release.sha256) || release.size > 0 && total != release.size) {
            Files.deleteIfExists(tmp);
            throw new IOException("скачанный файл не совпал с опубликованным");
        }
        // The sidecar is written before the move, so launcher-<version>.jar never appears without
        // it. An existing jar of that version is replaced.
        Files.write(dir.resolve(target.getFileName() + ".sha256"),
                release.sha256.getBytes(StandardCharsets.US_ASCII));
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        Log.info("Самообновление: скачана версия " + release.version);
        return target;
    }

    /** Запускает новый процесс лаунчера со скачанной версией; устаревшие копии удалит уже этот процесс. */
    public static void restart(LauncherConfig config, Path jar) throws IOException {
        start(config, jar);
    }

    private static List<String> restartCommand(LauncherConfig config, Path jar) {
        String home = System.getProperty("java.home") + File.separator + "bin" + File.separator;
        // Prefers javaw.exe, which opens no console window, and falls back to java where it is
        // absent.
        String java = new File(home + "javaw.exe").isFile() ? home + "javaw.exe" : home + "java";
        List<String> command = new ArrayList<String>();
        command.add(java);
        // Переносим свойства dalvonix.*, кроме handoff; dalvonix.config заменяется внешним файлом конфигурации,
        // если он задан.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("dalvonix.") && !name.equals(HANDOFF)
                    && (!name.equals("dalvonix.config") || config.externalConfigFile == null)) {
                // ProcessBuilder passes each element as one argument, so values with spaces need
                // no quoting.
                command.add("-D" + name + "=" + System.getProperty(name));
            }
        }
        if (config.externalConfigFile != null) {
            command.add("-Ddalvonix.config=" + config.externalConfigFile);
        }
        // Marks the child as a handoff process with this version, so it will not hand off again.
        command.add("-D" + HANDOFF + "=2.6.0");
        command.add("-jar");
        command.add(jar.toAbsolutePath().normalize().toString());
        for (String arg : launchArgs) {
            command.add(arg);
        }
        return command;
    }

    /** Запускает jar в новом процессе Java из каталога exe. */
    private static void start(LauncherConfig config, Path jar) throws IOException {
        String exe = System.getProperty("dalvonix.exe", "");
        // The child runs from the exe's directory, so relative paths resolve as under the exe;
        // without an exe, "." is used.
        File dir = exe.isEmpty() ? new File(".") : Paths.get(exe).toAbsolutePath().getParent().toFile();
        new ProcessBuilder(restartCommand(config, jar)).directory(dir).start();
        Log.info("Самообновление: запущена " + jar.getFileName());
    }
}
