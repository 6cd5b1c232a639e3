/*
 * Describes one build: the launch settings (main class, classpath, JVM and game arguments, bundled
 * Java paths) and the files expected in the game folder, each with its SHA-256 and size. load
 * fetches the JSON from the entry's manifestUrl or reads the local launch.json, and parse turns it
 * into an immutable Manifest. sync then compares the game folder with the file list and downloads
 * whatever is missing or mismatched. Each download is verified before it replaces the old file.
 */
package dalvonix.launcher.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;

import dalvonix.launcher.servers.ServerEntry;
import dalvonix.launcher.util.Hashing;
import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;

/** Манифест сборки: что запускать и какие файлы должны лежать в папке игры. */
public final class Manifest {
    public final String minecraftVersion;
    public final String versionName;
    public final String assetIndex;
    public final String nativesDir;
    public final String mainClass;
    /** Java из сборки (путь внутри папки игры) или null. */
    public final String javaWindows;
    public final String javaOther;
    public final List<String> classpath;
    public final List<String> jvmArgs;
    public final List<String> gameArgs;
    public final List<FileEntry> files;

    /**
     * One expected file: a path relative to the game folder, the lowercased SHA-256 hex, and the
     * size in bytes, or -1 when the manifest gives none.
     */
    public static final class FileEntry {
        public final String path;
        public final String sha256;
        public final long size;

        FileEntry(String path, String sha256, long size) {
            this.path = path;
            this.sha256 = sha256;
            this.size = size;
        }
    }

    private Manifest(Map<String, Object> m) {
        minecraftVersion = Json.str(m, "minecraft", "");
        // versionName falls back to the Minecraft version when "version" is absent.
        versionName = Json.str(m, "version", minecraftVersion);
        assetIndex = Json.str(m, "assetIndex", "");
        nativesDir = Json.str(m, "nativesDir", "natives");
        mainClass = Json.str(m, "mainClass", "");
        Object java = m.get("java");
        // A missing or non-object "java" value leaves both Java paths null.
        Map<?, ?> j = java instanceof Map ? (Map<?, ?>) java : Collections.emptyMap();
        javaWindows = Json.str(j, "windows", null);
        javaOther = Json.str(j, "other", null);
        classpath = Json.strList(m, "classpath");
        jvmArgs = Json.strList(m, "jvmArgs");
        gameArgs = Json.strList(m, "gameArgs");
        List<FileEntry> list = new ArrayList<>();
        for (Object o : Json.list(m, "files")) {
            // Non-object entries and entries without a path are skipped silently.
            if (!(o instanceof Map)) continue;
            Map<?, ?> f = (Map<?, ?>) o;
            String path = Json.str(f, "path", "");
            if (!path.isEmpty()) list.add(new FileEntry(path, Json.str(f, "sha256", "").toLowerCase(), Json.num(f, "size", -1L)));
        }
        files = Collections.unmodifiableList(list);
        // Checked after all fields are read; parse turns the exception into an IOException.
        if (mainClass.isEmpty()) throw new IllegalArgumentException("в манифесте нет mainClass");
    }

    public static Manifest parse(String json) throws IOException {
        try {
            return new Manifest(Json.parseObject(json));
        } catch (RuntimeException e) {
            throw new IOException("Манифест сборки повреждён: " + e.getMessage());
        }
    }

    /** С сайта по manifestUrl, иначе launch.json локальной сборки из папки игры. */
    public static Manifest load(ServerEntry entry, Path gameDir) throws IOException {
        if (!entry.manifestUrl.isEmpty()) {
            Http.Response r = Http.get(entry.manifestUrl);
            // Only a 200 counts; the body is then parsed as returned.
            if (r.code != 200) throw new IOException("Манифест сборки: HTTP " + r.code);
            return parse(r.body);
        }
        // localLaunchJson is resolved against the game folder.
        Path local = gameDir.resolve(entry.localLaunchJson);
        if (!Files.isRegularFile(local)) throw new IOException("Не найден " + local);
        return parse(new String(Files.readAllBytes(local), StandardCharsets.UTF_8));
    }

    /**
     * Докачивает отсутствующие файлы и файлы другого размера; fullCheck сверяет ещё и SHA-256
     * каждого файла. progress получает долю проверенного от 0 до 1. Возвращает число скачанных.
     */
    public int sync(Path gameDir, String filesBase, boolean fullCheck, DoubleConsumer progress) throws IOException {
        int fetched = 0;
        for (int k = 0; k < files.size(); k++) {
            FileEntry f = files.get(k);
            Path target = gameDir.resolve(f.path);
            // The checks short-circuit, so a hash is computed only when the file exists, the size
            // matches and fullCheck is set. A quick check therefore costs one stat per file.
            boolean ok = Files.isRegularFile(target) && (f.size < 0 || Files.size(target) == f.size)
                    && (!fullCheck || Hashing.sha256(target).equals(f.sha256));
            if (!ok) {
                download(Http.join(filesBase, f.path), f, target);
                fetched++;
            }
            // Progress is reported after each entry, whether or not it was downloaded. With four
            // files, progress gets 0.25, 0.5, 0.75 and 1; an empty list reports nothing and
            // returns 0.
            progress.accept((k + 1) / (double) files.size());
        }
        return fetched;
    }

    private static void download(String url, FileEntry f, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        // Data goes to a sibling ".part" file first, so an interrupted or corrupt download never
        // replaces the existing file.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        MessageDigest digest = Hashing.sha256();
        HttpURLConnection c = Http.open(url);
        try {
            if (c.getResponseCode() != 200) throw new IOException(f.path + ": HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // The hash is computed while streaming, so the file is not read a second time
                    // afterwards.
                    digest.update(buf, 0, n);
                }
            }
            if (!Hashing.hex(digest.digest()).equals(f.sha256)) {
                throw new IOException("Файл повреждён при загрузке: " + f.path);
            }
            // The old file is replaced only after the hash has matched.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            c.disconnect();
            // After a successful move the part file no longer exists, so this only removes
            // leftovers from a failed download.
            Files.deleteIfExists(part);
        }
    }
}
