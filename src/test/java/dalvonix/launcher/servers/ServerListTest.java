/*
 * Checks that ServerList.from turns a launcher config into ServerEntry objects. The bundled config
 * gives three servers with their mod info, addresses and states. A config with invalid entries
 * keeps only the valid one.
 */
package dalvonix.launcher.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import dalvonix.launcher.LauncherConfig;
import dalvonix.launcher.StandIns;

class ServerListTest {
    @Test
    void bundledShowcase() throws Exception {
        // The counts and order below are tied to the config LauncherConfig.load() returns, so
        // editing that config breaks this test.
        List<ServerEntry> list = ServerList.from(LauncherConfig.load());
        assertEquals(3, list.size());
        ServerEntry techno = list.get(0);
        assertEquals("techno", techno.id);
        assertTrue(techno.playable());
        assertEquals("https://localhost:8443/servers/techno/", techno.filesBase());
        assertEquals(3, techno.info.modGroups.size());
        assertEquals(64, techno.info.modCount());
        assertEquals(2, techno.info.links.size());
        assertEquals("localhost:25566", list.get(1).address());
        assertEquals(4, list.get(1).info.modCount());
        assertEquals(ServerEntry.State.SOON, list.get(2).state);
        assertFalse(list.get(2).playable());
    }

    @Test
    void badEntriesAreSkipped() throws Exception {
        // The test expects only "ok" to survive. The id with a space and capitals, the entry with
        // an http manifest, the one asking for java 11 and the bare number 5 are each dropped
        // without failing the whole list.
        LauncherConfig config = StandIns.config("{\"servers\": [{\"id\": \"Bad Id\"}, {\"id\": \"plain\", \"manifest\": \"http://x/m.json\"},"
                + " {\"id\": \"old\", \"java\": 11}, {\"id\": \"ok\"}, 5]}");
        List<ServerEntry> list = ServerList.from(config);
        assertEquals(1, list.size());
        assertEquals("ok", list.get(0).id);
    }
}
