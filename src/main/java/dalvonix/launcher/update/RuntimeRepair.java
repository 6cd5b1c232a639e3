/*
 * Replaces files of the running Java runtime whose SHA-256 matches a known unsigned build listed
 * in a bundled table. run first removes leftovers of earlier swaps, loads the table and stops
 * unless it names the current Java version, then hashes each listed file under java.home. Only if
 * some file matches does it download one zip, verify it, and swap in entries whose hash matches
 * the signed value; failures are logged or ignored rather than thrown, so launching goes on.
 */
package dalvonix.launcher.update;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.util.Hashing;
import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Log;

/**
 * Возвращает встроенной Java подписанные файлы.
 *
 * <p>Файлы рантайма, чей хэш совпадает с неподписанной версией из таблицы, заменяются
 * подписанными из скачанного набора. Работает только при запуске из exe на Windows.</p>
 */
public final class RuntimeRepair {

    private static final String OLD = ".unsigned-old";

    private RuntimeRepair() {}

    public static void run() {
        if (!SelfUpdate.fromExe() || !System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            return;
        }
        Path runtime = Paths.get(System.getProperty("java.home"));
        try {
            // Runs before the table check so leftovers from an interrupted run are removed even
            // when nothing will be replaced.
            cleanup(runtime);
            Table table = Table.load();
            // Таблица составлена под конкретную версию Java
            if (table == null || !table.version.equals(System.getProperty("java.version"))) {
                return;
            }

            List<String> unsigned = new ArrayList<>();
            for (Map.Entry<String, String[]> e : table.files.entrySet()) {
                Path f = runtime.resolve(e.getKey());
                // Index 0 is the hash of the unsigned file; missing files and files already
                // replaced no longer match, so a repeat run downloads nothing.
                if (Files.isRegularFile(f) && Hashing.sha256(f).equals(e.getValue()[0])) {
                    unsigned.add(e.getKey());
                }
            }
            if (unsigned.isEmpty()) {
                return; // заменять нечего
            }

            Log.info("Встроенная Java: " + unsigned.size() + " файлов без подписи, скачиваю подписанные");
            Map<String, byte[]> signed = download(table);
            int ok = 0;
            for (String rel : unsigned) {
                byte[] content = signed.get(rel);
                // Files absent from the pack, or rejected for a wrong hash, are not counted, so
                // the log can report fewer than found.
                if (content != null && replace(runtime.resolve(rel), content)) {
                    ok++;
                }
            }
            Log.info("Встроенная Java: подписанных файлов поставлено " + ok + " из " + unsigned.size());
        } catch (Throwable e) {
            Log.error("Встроенная Java: не удалось вернуть подписи", e);
        }
    }

    private static Map<String, byte[]> download(Table table) throws IOException {
        HttpURLConnection c = Http.open(table.url);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(60_000);
        byte[] pack;
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("набор подписанных файлов: HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                // With a limit of size + 1, a larger body stops reading early, and one exactly a
                // byte over fails the length check below.
                pack = readAll(in, table.size + 1);
            }
        } finally {
            c.disconnect();
        }
        if (pack.length != table.size || !Hashing.hex(Hashing.sha256().digest(pack)).equals(table.sha256)) {
            throw new IOException("набор подписанных файлов не совпал с ожидаемым");
        }
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pack))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // Entries not named in the table are skipped; each named entry is read up to 64
                // MiB and kept only if it matches index 1, the signed hash.
                String[] want = table.files.get(e.getName());
                if (want == null) {
                    continue;
                }
                byte[] file = readAll(zip, 64L * 1024 * 1024);
                if (Hashing.hex(Hashing.sha256().digest(file)).equals(want[1])) {
                    files.put(e.getName(), file);
                }
            }
        }
        return files;
    }

    /**
     * Кладёт подписанный файл на место старого: старый переименовывается, новый занимает его имя.
     * Если второй шаг не удался, старый файл возвращается на место.
     */
    private static boolean replace(Path file, byte[] content) {
        // Both helper names sit in the same directory as the target, which atomic moves need.
        Path fresh = file.resolveSibling(file.getFileName() + ".signed-new");
        Path old = file.resolveSibling(file.getFileName() + OLD);
        try {
            Files.write(fresh, content);
            // Clears a leftover from an earlier run, since an atomic move onto an existing target
            // may fail.
            Files.deleteIfExists(old);
            Files.move(file, old, StandardCopyOption.ATOMIC_MOVE);
            try {
                Files.move(fresh, file, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Files.move(old, file, StandardCopyOption.ATOMIC_MOVE);
                throw e;
            }
            return true;
        } catch (IOException e) {
            Log.info("Встроенная Java: не заменён " + file.getFileName() + ": " + e.getMessage());
            try {
                // If the new file was already moved into place this finds nothing; otherwise it
                // removes the partial copy.
                Files.deleteIfExists(fresh);
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    // Удаляет остатки прошлых замен.
    private static void cleanup(Path runtime) {
        // Only bin and bin/server are scanned; the glob matches names ending in either helper
        // suffix. Files that cannot be deleted are left for a later run.
        for (String dir : new String[]{"bin", "bin/server"}) {
            Path d = runtime.resolve(dir);
            if (!Files.isDirectory(d)) {
                continue;
            }
            try (DirectoryStream<Path> st = Files.newDirectoryStream(d, "*{" + OLD + ",.signed-new}")) {
                for (Path p : st) {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException ignored) {
            }
        }
    }

    private static byte[] readAll(InputStream in, long limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        // The limit is checked after each chunk, so up to one 64 KiB buffer beyond it may be held
        // before the exception.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > limit) {
                throw new IOException("файл больше ожидаемого");
            }
        }
        return out.toByteArray();
    }

    /** Таблица хэшей из ресурса {@code /runtime-signed.txt}. */
    static final class Table {
        String version, url, sha256;
        long size;
        /**
         * Maps a path relative to java.home to two hashes: the unsigned build first, the signed
         * one second.
         */
        final Map<String, String[]> files = new HashMap<>();

        /**
         * Lines split on whitespace: version takes one value, pack takes url, hash and size, file
         * takes path and two hashes; other lines are ignored and later lines override earlier
         * ones. A non-numeric size throws, which run catches.
         */
        static Table load() throws IOException {
            InputStream in = RuntimeRepair.class.getResourceAsStream("/runtime-signed.txt");
            if (in == null) {
                return null; // таблицы нет — подмены нет
            }
            Table t = new Table();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    String[] p = line.trim().split("\\s+");
                    if (p.length == 2 && p[0].equals("version")) {
                        t.version = p[1];
                    } else if (p.length == 4 && p[0].equals("pack")) {
                        t.url = p[1];
                        t.sha256 = p[2];
                        t.size = Long.parseLong(p[3]);
                    } else if (p.length == 4 && p[0].equals("file")) {
                        t.files.put(p[1], new String[]{p[2], p[3]});
                    }
                }
            }
            // Returns null unless a version, a pack url accepted by safeUrl and at least one file
            // were read; without a pack line the url stays null.
            return t.version != null && t.url != null && LauncherConfig.safeUrl(t.url) && !t.files.isEmpty() ? t : null;
        }
    }
}
