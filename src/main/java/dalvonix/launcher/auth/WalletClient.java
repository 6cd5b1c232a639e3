/*
 * Talks to a wallet HTTP service: it reads balances plus a server list, and sends coin transfers
 * tagged with a request id. Each pending id lives in a file under dataDir/pending-transfers, named
 * by a name-based UUID of the base URL, NPC uuid, server id and amount, so an identical retry
 * reuses the id even across restarts. The file is deleted after a success or a non-transient
 * rejection and kept after a transient failure. call performs the HTTP work for both operations
 * and turns network, parse and service errors into AuthClient.AuthException with a transient flag.
 */
package dalvonix.launcher.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;

/** Wallet/transfer client. */
public final class WalletClient {
    private final String baseUrl;
    private final Path requests;

    public WalletClient(String baseUrl, Path dataDir) {
        this.requests = dataDir.resolve("pending-transfers");
        // Trailing slashes are stripped, so "base//" becomes "base"; null becomes "" and available
        // then reports false.
        this.baseUrl = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
    }

    public boolean available() { return !baseUrl.isEmpty(); }

    public static final class Server {
        public final String id;
        public final String name;
        /**
         * The displayed name falls back to the id when the service sends none.
         */
        Server(String id, String name) { this.id = id; this.name = name; }
    }

    public static final class Wallet {
        public final long coins;
        public final long rubies;
        public final List<Server> servers;
        Wallet(long coins, long rubies, List<Server> servers) {
            this.coins = coins;
            this.rubies = rubies;
            this.servers = servers;
        }
    }

    @SuppressWarnings("unchecked")
    public Wallet wallet(String accessToken) throws AuthClient.AuthException {
        // A null method and body makes call issue GET /wallet.
        Map<String, Object> r = call(accessToken, null, null);
        List<Server> servers = new ArrayList<>();
        // Entries that are not objects or have no id are skipped.
        for (Object o : Json.list(r, "servers")) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> m = (Map<String, Object>) o;
            String id = Json.str(m, "id", null);
            if (id != null) servers.add(new Server(id, Json.str(m, "name", id)));
        }
        // Missing balance or rubies fields read as 0.
        return new Wallet(Json.num(r, "balance", 0L), Json.num(r, "rubies", 0L), servers);
    }

    public static final class Transfer {
        public final long balance;
        public final boolean repeated;
        Transfer(long balance, boolean repeated) {
            this.balance = balance;
            this.repeated = repeated;
        }
    }

    /** The request id survives restarts and is reused only for this exact transfer. */
    public synchronized Transfer transfer(String accessToken, String npcUuid, String serverId, long amount)
            throws AuthClient.AuthException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("server", serverId);
        body.put("amount", amount);
        // For example sending 100 to server "s1" gives "base/npc/s1/100"; nameUUIDFromBytes is
        // deterministic, so the same four values always select the same file, while any different
        // amount gets its own.
        String identity = baseUrl + "/" + npcUuid + "/" + serverId + "/" + amount;
        Path request = requests.resolve(UUID.nameUUIDFromBytes(
                identity.getBytes(StandardCharsets.UTF_8)).toString());
        String requestId;
        try {
            Files.createDirectories(requests);
            // The id is written with SYNC to a temp file and then renamed atomically, so the
            // request file is either absent or holds a complete id.
            if (!Files.exists(request)) {
                Path temp = Files.createTempFile(requests, "request-", ".tmp");
                try {
                    Files.write(temp, UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII),
                            StandardOpenOption.WRITE,
                            StandardOpenOption.SYNC);
                    Files.move(temp, request, StandardCopyOption.ATOMIC_MOVE);
                } finally {
                    Files.deleteIfExists(temp);
                }
            }
            // Reads the id back whether it was just created or left by an earlier attempt.
            requestId = new String(Files.readAllBytes(request), StandardCharsets.US_ASCII);
            body.put("requestId", requestId);
            Map<String, Object> r;
            try {
                r = call(accessToken, "coins/transfer", body);
            } catch (AuthClient.AuthException authException) {
                // Permanent rejections make the request id unusable. Transient outcomes
                // must resume with the same id instead of creating another transfer.
                if (!authException.transientError)
                    Files.deleteIfExists(request);
                throw authException;
            }
            // Success consumes the id, so the next identical transfer gets a fresh one.
            Files.deleteIfExists(request);
            long balance = Json.num(r, "balance", 0L);
            // "current" is preferred over "balance"; repeated reports that the service had already
            // seen this request id.
            return new Transfer(Json.num(r, "current", balance), Json.bool(r, "repeated", false));
        } catch (IOException pendingUnavailable) {
            throw new AuthClient.AuthException(
                    "Не удалось прочитать или сохранить номер перевода.", true);
        }
    }

    private Map<String, Object> call(String accessToken, String method, Map<String, Object> body)
            throws AuthClient.AuthException {
        Http.Response resp;
        try {
            // Without a body this is GET /wallet; otherwise the body is POSTed as JSON to
            // baseUrl/method.
            resp = (body == null) ? Http.get(baseUrl + "/wallet", accessToken)
                    : Http.postJson(baseUrl + "/" + method, Json.writeCompact(body), accessToken);
        } catch (IOException e) {
            // Network failures are marked transient, so transfer keeps the pending id.
            throw new AuthClient.AuthException("Сайт недоступен. Проверьте интернет.", true);
        }
        Map<String, Object> r;
        try {
            r = Json.parseObject(resp.body);
        } catch (RuntimeException e) {
            // An unparseable body is also transient, since the outcome of the request is unknown.
            throw new AuthClient.AuthException("Сайт ответил некорректно (HTTP " + resp.code + ")", true);
        }
        // A missing or false "ok" is an error whatever the HTTP status; only codes 500 and up are
        // transient, so a 4xx rejection makes transfer discard its request id.
        if (!Json.bool(r, "ok", false))
            throw new AuthClient.AuthException(
                    Json.str(r, "error", "Ошибка (HTTP " + resp.code + ")"), resp.code >= 500);
        return r;
    }
}
