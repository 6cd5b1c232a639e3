/*
 * Tests WalletClient balance reads and coin transfers against the local site, signing in once in
 * signIn and sharing that access token across tests. The second test recreates a transfer whose
 * answer was lost, by writing the pending request id file and sending the same request directly.
 * It then checks that the retry reuses the id, that the site charges once, and that pending files
 * are removed, also after a refusal.
 */
package dalvonix.launcher.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalvonix.launcher.StandIns;
import dalvonix.launcher.util.Http;

class WalletClientTest {
    private static final String SITE = "https://localhost:8443";
    private static String token;

    @BeforeAll
    static void signIn() throws Exception {
        StandIns.start();
        token = new AuthClient(SITE, new DeviceKeys(Files.createTempDirectory("keys").resolve("d.json")))
                .login("steve", "creeper42", "246810").accessToken;
    }

    @Test
    void balanceAndTransfer() throws Exception {
        // A base URL with a trailing slash is accepted here; the second test passes one without.
        WalletClient wallet = new WalletClient(SITE + "/", Files.createTempDirectory("data"));
        WalletClient.Wallet before = wallet.wallet(token);
        assertEquals(12, before.rubies);
        assertEquals("techno", before.servers.get(0).id);
        assertEquals("ТехноМагия", before.servers.get(0).name);
        WalletClient.Transfer t = wallet.transfer(token, "npc", "techno", 100);
        assertFalse(t.repeated);
        // The balance drops by exactly the amount, and a fresh wallet read agrees with the
        // returned balance.
        assertEquals(before.coins - 100, t.balance);
        assertEquals(before.coins - 100, wallet.wallet(token).coins);
    }

    @Test
    void requestIdOfALostAnswerIsRepeatedAndARefusalDropsIt() throws Exception {
        Path data = Files.createTempDirectory("data");
        WalletClient wallet = new WalletClient(SITE, data);
        long coins = wallet.wallet(token).coins;
        // An earlier attempt left its request id on disk and reached the site, but its answer was lost.
        Path pending = Files.createDirectories(data.resolve("pending-transfers")).resolve(
                UUID.nameUUIDFromBytes((SITE + "/npc/vanilla/5").getBytes(StandardCharsets.UTF_8)).toString());
        // The file name is the name-based UUID of the site URL, the second argument, the server
        // and the amount joined by slashes, so the same transfer always maps to the same file; its
        // content is the request id.
        Files.write(pending, "lost-answer-1".getBytes(StandardCharsets.US_ASCII));
        Http.postJson(SITE + "/coins/transfer", "{\"server\":\"vanilla\",\"amount\":5,\"requestId\":\"lost-answer-1\"}", token);

        WalletClient.Transfer retry = wallet.transfer(token, "npc", "vanilla", 5);
        assertTrue(retry.repeated);
        // Only 5 coins are gone, not 10: the site matched the reused request id and did not charge
        // twice.
        assertEquals(coins - 5, retry.balance);
        assertFalse(Files.exists(pending));

        AuthClient.AuthException refused = assertThrows(AuthClient.AuthException.class,
                () -> wallet.transfer(token, "npc", "vanilla", 1_000_000));
        assertFalse(refused.transientError);
        assertTrue(refused.getMessage().startsWith("Недостаточно монет"));
        // A refused transfer also removes its pending id, leaving the directory empty.
        try (java.util.stream.Stream<Path> left = Files.list(data.resolve("pending-transfers"))) {
            assertEquals(0, left.count());
        }
        // An unknown token gets a message asking the user to sign in again.
        assertEquals("Войдите заново.", assertThrows(AuthClient.AuthException.class, () -> wallet.wallet("nope")).getMessage());
    }
}
