/*
 * Reads the launcher's JSON configuration once at start and exposes it as final fields. load
 * prefers the file named by the dalvonix.config property, else the bundled launcher.json, and
 * passes the parsed object to the constructor, which substitutes empty strings, port 25565 or an
 * empty list for anything missing. Helpers derive the data folder, decode the update signing key
 * and vet URLs.
 */
package dalvonix.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import dalvonix.launcher.util.Json;

/**
 * Конфигурация лаунчера: встроенный {@code launcher.json} или файл из {@code -Ddalvonix.config}.
 * Пустая строка означает «не задано».
 */
public final class LauncherConfig {
    /** Сайт сети (вход, кошелёк, скины, кабинет); "" — вход без сайта, только ник. */
    public final String siteUrl;
    /**
     * Empty means no news feed; the window then skips fetching news.
     */
    public final String newsUrl;
    public final String updateUrl;
    /** Ключ подписи обновлений, base64 X.509. */
    private final String updateKey;
    public final String serverHost;
    /**
     * Read as a JSON number and narrowed to int; 25565 when the game section or its port key is
     * absent.
     */
    public final int serverPort;
    public final String injectorPath;
    public final String yggdrasilUrl;
    /** game.java: папка Java или путь к java/javaw. */
    public final String javaOverride;
    /** Серверы витрины как JSON-объекты, для ServerList. */
    public final List<Map<String, Object>> servers;
    /** Файл из -Ddalvonix.config, иначе null. */
    public final Path externalConfigFile;

    /**
     * Missing sections still yield a usable object of defaults. Entries of servers that are not
     * JSON objects are dropped, and the list is wrapped unmodifiable.
     */
    @SuppressWarnings("unchecked")
    LauncherConfig(Map<String, Object> root, Path externalConfigFile) {
        this.externalConfigFile = externalConfigFile;
        siteUrl = Json.str(root, "site", "");
        newsUrl = Json.str(root, "news", "");
        Map<String, Object> update = section(root, "update");
        updateUrl = Json.str(update, "url", "");
        updateKey = Json.str(update, "key", "");
        Map<String, Object> game = section(root, "game");
        serverHost = Json.str(game, "host", "");
        serverPort = (int) Json.num(game, "port", 25565L);
        injectorPath = Json.str(game, "injector", "");
        yggdrasilUrl = Json.str(game, "yggdrasil", "");
        javaOverride = Json.str(game, "java", "");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : Json.list(root, "servers")) {
            if (o instanceof Map) list.add((Map<String, Object>) o);
        }
        servers = Collections.unmodifiableList(list);
    }

    /**
     * A missing key, or a value that is not a JSON object, becomes an empty map, so later lookups
     * fall back to defaults instead of failing on a cast.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> root, String key) {
        Object o = root.get(key);
        return o instanceof Map ? (Map<String, Object>) o : Collections.<String, Object>emptyMap();
    }

    /** Встроенный launcher.json или JSON-файл, названный в -Ddalvonix.config. */
    public static LauncherConfig load() throws IOException {
        // An external file takes precedence; the built-in resource is read only when the property
        // is unset or empty.
        String external = System.getProperty("dalvonix.config", "");
        if (!external.isEmpty()) {
            Path file = Paths.get(external).toAbsolutePath();
            return new LauncherConfig(Json.parseObject(
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8)), file);
        }
        try (InputStream in = LauncherConfig.class.getResourceAsStream("/launcher.json")) {
            if (in == null) throw new IOException("Нет встроенного launcher.json");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            return new LauncherConfig(Json.parseObject(
                    new String(buf.toByteArray(), StandardCharsets.UTF_8)), null);
        }
    }

    public boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /** Папка данных лаунчера: %APPDATA% на Windows, домашняя папка в остальных системах. */
    public Path dataDir() {
        String appData = System.getenv("APPDATA");
        // APPDATA is used only on Windows and only when set; otherwise user.home, so the data
        // folder is .dalvonix directly under it.
        Path base = isWindows() && appData != null ? Paths.get(appData) : Paths.get(System.getProperty("user.home"));
        return base.resolve(".dalvonix");
    }

    /** RSA-ключ подписи обновлений; null, если он не задан или испорчен. */
    public PublicKey signKey() {
        // Decoded on every call; malformed base64 or key bytes throw and turn into null, the same
        // answer as an unset key.
        if (updateKey.isEmpty()) return null;
        try {
            return KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(updateKey)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Только https с именем хоста. */
    public static boolean safeUrl(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url);
            // Both conditions are needed: an http URL fails the scheme check, and an https URI
            // parsed without an authority has a null host. A string that URI cannot parse also
            // returns false.
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
