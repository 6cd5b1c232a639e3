/*
 * STAND-IN for the network's web site (sign-in, wallet and billing, news, build files, launcher
 * update). Not the real site: a small HTTPS server on localhost for trying and testing the launcher.
 * Accounts come from stubs/accounts.json, the news from stubs/news.json; the manifests of the
 * bundled servers are computed at start from the files served (the stand-in game jar from
 * stubs/Game.java); the launcher update is the built launcher jar, signed with stubs/update-key.pem.
 * Run from the project root: java -cp target/classes stubs/Site.java [port]
 */
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dalvonix.launcher.util.Hashing;
import dalvonix.launcher.util.Json;

public final class Site {
    /** The version the served launcher jar is offered as. */
    public static final String UPDATE_VERSION = "2.7.0";

    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private final Map<String, Map<String, Object>> deviceKeys = new HashMap<>();
    private final Set<String> requestIds = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Map<String, Object>> walletServers = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final String base;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        start(port, Paths.get("stubs"), Paths.get("target/launcher-2.6.0.jar"));
        System.out.println("Site stand-in: https://localhost:" + port);
    }

    /** Starts the site; launcherJar is served as the update when it exists. */
    public static HttpsServer start(int port, Path stubs, Path launcherJar) throws Exception {
        Site site = new Site(port, stubs, launcherJar);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(stubs.resolve("localhost.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", site::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private Site(int port, Path stubs, Path launcherJar) throws Exception {
        base = "https://localhost:" + port;
        for (Object o : (List<?>) Json.parse(read(stubs.resolve("accounts.json")))) {
            @SuppressWarnings("unchecked") Map<String, Object> a = (Map<String, Object>) o;
            accounts.put(((String) a.get("login")).toLowerCase(), new LinkedHashMap<>(a));
        }
        files.put("/news.json", Files.readAllBytes(stubs.resolve("news.json")));
        files.put("/cabinet", "<html><body><h1>Кабинет игрока</h1><p>Страница заглушки сайта.</p></body></html>"
                .getBytes(StandardCharsets.UTF_8));
        byte[] game = gameJar(stubs.resolve("Game.java"));
        Map<String, Object> config = Json.parseObject(read(Paths.get("src/main/resources/launcher.json")));
        for (Object o : Json.list(config, "servers")) {
            Map<?, ?> s = (Map<?, ?>) o;
            String id = Json.str(s, "id", "");
            if ("soon".equals(Json.str(s, "state", ""))) continue;
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("id", id);
            w.put("name", Json.str(s, "name", id));
            walletServers.add(w);
            if (!Json.str(s, "manifest", "").startsWith("https://localhost:8443/servers/" + id + "/")) continue;
            buildServer(id, Json.str(s, "version", "1.7.10"), game);
        }
        if (Files.isRegularFile(launcherJar)) {
            buildUpdate(Files.readAllBytes(launcherJar), read(stubs.resolve("update-key.pem")));
        }
    }

    /** The game jar and the injector (the same jar) of one server, and its manifest. */
    private void buildServer(String id, String version, byte[] game) {
        String prefix = "/servers/" + id + "/";
        List<Object> list = new ArrayList<>();
        for (String path : new String[]{"libraries/game.jar", "authlib-injector.jar"}) {
            files.put(prefix + path, game);
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("path", path);
            f.put("sha256", Hashing.hex(Hashing.sha256().digest(game)));
            f.put("size", (long) game.length);
            list.add(f);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("minecraft", version);
        m.put("version", id + "-" + version);
        m.put("assetIndex", version);
        m.put("nativesDir", "natives");
        m.put("mainClass", "stubs.Game");
        m.put("classpath", List.of("libraries/game.jar"));
        m.put("jvmArgs", List.of());
        m.put("gameArgs", List.of());
        m.put("files", list);
        files.put(prefix + "manifest.json", Json.write(m).getBytes(StandardCharsets.UTF_8));
    }

    private void buildUpdate(byte[] jar, String pem) throws Exception {
        String jarPath = "/launcher/launcher-" + UPDATE_VERSION + ".jar";
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("url", base + jarPath);
        j.put("sha256", Hashing.hex(Hashing.sha256().digest(jar)));
        j.put("size", (long) jar.length);
        Map<String, Object> latest = new LinkedHashMap<>();
        latest.put("version", UPDATE_VERSION);
        latest.put("jar", j);
        byte[] body = Json.write(latest).getBytes(StandardCharsets.UTF_8);
        String der = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(der)));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(body);
        files.put(jarPath, jar);
        files.put("/launcher/latest.json", body);
        files.put("/launcher/latest.json.sig", Base64.getEncoder().encode(s.sign()));
    }

    /** Compiles stubs/Game.java and packs it with Main-Class and Premain-Class. */
    private static byte[] gameJar(Path source) throws IOException {
        Path out = Files.createTempDirectory("stub-game");
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), source.toString()) != 0) {
            throw new IOException("stubs/Game.java does not compile");
        }
        java.util.jar.Manifest mf = new java.util.jar.Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "stubs.Game");
        mf.getMainAttributes().putValue("Premain-Class", "stubs.Game");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(buf, mf)) {
            jar.putNextEntry(new JarEntry("stubs/Game.class"));
            jar.write(Files.readAllBytes(out.resolve("stubs/Game.class")));
            jar.closeEntry();
        }
        return buf.toByteArray();
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            if (method.equals("POST") && path.equals("/auth/login")) {
                login(x, Json.parseObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (method.equals("GET") && path.equals("/wallet")) {
                wallet(x);
            } else if (method.equals("POST") && path.equals("/coins/transfer")) {
                transfer(x, Json.parseObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (method.equals("GET") && path.startsWith("/skins/") && path.endsWith(".png")) {
                skin(x, path.substring(7, path.length() - 4));
            } else if (method.equals("GET") && files.containsKey(path)) {
                send(x, 200, files.get(path));
            } else {
                send(x, 404, "{\"ok\":false,\"error\":\"Не найдено\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            answer(x, 400, error("Неверный запрос."));
        } finally {
            x.close();
        }
    }

    private synchronized void login(HttpExchange x, Map<String, Object> r) throws IOException {
        Map<String, Object> a = accounts.get(Json.str(r, "login", "").trim().toLowerCase());
        if (a == null || !a.get("password").equals(Json.str(r, "password", ""))) {
            answer(x, 403, error("Неверный логин или пароль."));
            return;
        }
        String key = Json.str(r, "deviceKey", "");
        String code = Json.str(r, "code", "");
        if (deviceKeys.get(key) != a) {
            if (code.isEmpty() || !code.equals(a.get("code"))) {
                Map<String, Object> e = error(code.isEmpty() ? "Введите код из приложения." : "Неверный код.");
                e.put("needCode", true);
                answer(x, 401, e);
                return;
            }
            key = hex(32);
            deviceKeys.put(key, a);
        }
        String token = hex(16);
        tokens.put(token, a);
        Map<String, Object> ok = ok();
        ok.put("username", a.get("username"));
        ok.put("uuid", a.get("uuid"));
        ok.put("accessToken", token);
        ok.put("deviceKey", key);
        answer(x, 200, ok);
    }

    private synchronized void wallet(HttpExchange x) throws IOException {
        Map<String, Object> a = account(x);
        if (a == null) return;
        Map<String, Object> ok = ok();
        ok.put("balance", a.get("balance"));
        ok.put("rubies", a.get("rubies"));
        ok.put("servers", walletServers);
        answer(x, 200, ok);
    }

    private synchronized void transfer(HttpExchange x, Map<String, Object> r) throws IOException {
        Map<String, Object> a = account(x);
        if (a == null) return;
        long balance = Json.num(a, "balance", 0L);
        String id = Json.str(r, "requestId", "");
        long amount = Json.num(r, "amount", 0L);
        boolean known = walletServers.stream().anyMatch(s -> s.get("id").equals(Json.str(r, "server", "")));
        if (requestIds.contains(id)) {
            Map<String, Object> ok = ok();
            ok.put("repeated", true);
            ok.put("balance", balance);
            answer(x, 200, ok);
        } else if (id.isEmpty() || !known || amount <= 0) {
            answer(x, 400, error("Неверный перевод."));
        } else if (amount > balance) {
            answer(x, 400, error("Недостаточно монет: на балансе " + balance + "."));
        } else {
            requestIds.add(id);
            a.put("balance", balance - amount);
            Map<String, Object> ok = ok();
            ok.put("balance", balance - amount);
            answer(x, 200, ok);
        }
    }

    /** A 64×64 skin with a face drawn from the name, for known players only. */
    private void skin(HttpExchange x, String name) throws IOException {
        boolean known = accounts.values().stream().anyMatch(a -> a.get("username").equals(name));
        if (!known) {
            send(x, 404, new byte[0]);
            return;
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int hash = name.hashCode();
        for (int y = 8; y < 16; y++) {
            for (int i = 8; i < 16; i++) {
                Color skin = new Color(0xC8, 0x96, 0x6E);
                Color hair = new Color((hash & 0xFF) / 2, (hash >> 8 & 0xFF) / 3, (hash >> 16 & 0xFF) / 4);
                img.setRGB(i, y, (y < 10 ? hair : (y == 12 && (i == 10 || i == 13)) ? Color.WHITE : skin).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(x, 200, png.toByteArray());
    }

    private Map<String, Object> account(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> a = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (a == null) answer(x, 401, error("Войдите заново."));
        return a;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", true);
        return m;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", false);
        m.put("error", message);
        return m;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Hashing.hex(b);
    }

    private static void answer(HttpExchange x, int code, Map<String, Object> body) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(x, code, Json.writeCompact(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
