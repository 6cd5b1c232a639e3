/*
 * Checks ServerPinger against a listening port and a closed one, and NewsClient against the news
 * feed at localhost:8443, after StandIns.start() in @BeforeAll.
 */
package dalvonix.launcher.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalvonix.launcher.StandIns;

class StatusAndNewsTest {
    @BeforeAll
    static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    void pingReadsPlayersOrReportsOffline() throws Exception {
        ServerPinger.Status online = ServerPinger.ping("localhost", 25565);
        assertTrue(online.online);
        assertEquals(37, online.players);
        assertEquals(200, online.max);
        assertTrue(online.pingMs >= 0);

        // Binding port 0 gets a free port from the OS, and closing the socket at once leaves a
        // port nothing listens on. The ping must then report offline rather than throw.
        int closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        ServerPinger.Status offline = ServerPinger.ping("localhost", closed);
        assertFalse(offline.online);
    }

    @Test
    void newsFromTheSiteFeed() throws Exception {
        List<NewsClient.Item> news = NewsClient.fetch("https://localhost:8443/news.json", 10);
        assertEquals(3, news.size());
        assertEquals("Вайп ТехноМагии", news.get(0).title);
        // fetch must leave no "<t:" sequence in an item's text.
        assertFalse(news.get(0).text.contains("<t:"));
        assertEquals("https://localhost:8443/news", news.get(1).url);
        // The second argument caps the item count: with 1 only one of the three items comes back.
        assertEquals(1, NewsClient.fetch("https://localhost:8443/news.json", 1).size());
    }
}
