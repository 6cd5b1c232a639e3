package dalvonix.launcher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {
    @Test
    void parsesNestingEscapesAndNumbers() {
        Map<String, Object> m = Json.parseObject(
                "{\"z\": 1, \"a\": [true, null, {\"s\": \"q\\\"\\\\\\n\\u0416\"}], \"big\": 12345678901, \"d\": -2.5e1}");
        assertEquals(Arrays.asList("z", "a", "big", "d"), Arrays.asList(m.keySet().toArray()));
        assertEquals(1L, m.get("z"));
        assertEquals(12345678901L, Json.num(m, "big", 0));
        assertEquals(-25.0, m.get("d"));
        List<?> a = Json.list(m, "a");
        assertEquals(Arrays.asList(true, null), a.subList(0, 2));
        assertEquals("q\"\\\nЖ", Json.str((Map<?, ?>) a.get(2), "s", null));
        assertTrue(Json.list(m, "z").isEmpty());
        assertEquals("dflt", Json.str(m, "z", "dflt"));
    }

    @Test
    void rejectsBadText() {
        for (String bad : new String[]{"", "{", "{\"a\" 1}", "[1,]", "{\"a\":1} x", "\"open", "tru", "01x", "-", "{'a':1}", "\"\\q\""}) {
            assertThrows(RuntimeException.class, () -> Json.parse(bad), bad);
        }
        assertThrows(RuntimeException.class, () -> Json.parseObject("[1]"));
    }

    @Test
    void writeAndParseRoundTrip() {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("text", "tab\t\"quote\" \u0001 ю");
        inner.put("list", Arrays.asList(1L, false, null, "x"));
        inner.put("empty", new LinkedHashMap<>());
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("inner", inner);
        root.put("n", -7L);
        assertEquals(root, Json.parse(Json.write(root)));
        String compact = Json.writeCompact(root);
        assertEquals(root, Json.parse(compact));
        assertTrue(!compact.contains("\n"));
    }
}
