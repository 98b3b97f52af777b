package net.lorletix.control.core.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void quotedTextParsesBackAndKeepsOrderAndNumberKinds() {
        String text = "say \"hi\"\\ \n\t\u0001 \u2028 è";
        assertEquals(text, Json.parse(Json.quote(text)));
        Map<String, Object> root = Json.asObject(Json.parse(
                "{\"z\": 1, \"a\": [1.5, true, null, \"\\u0041\"], \"m\": {}, \"big\": 99999999999999999999}"));
        assertEquals(List.of("z", "a", "m", "big"), List.copyOf(root.keySet()));
        assertEquals(1L, root.get("z"));
        assertEquals(java.util.Arrays.asList(1.5, true, null, "A"), root.get("a"));
        assertEquals(Double.class, root.get("big").getClass());
        assertEquals("1.5", Json.asString(Json.asArray(root.get("a")).get(0), null));
        assertEquals(List.of("1.5", "true", "A"), Json.asStringList(root.get("a")));
    }

    @Test
    void badInputIsRefused() {
        for (String bad : new String[] {"{\"a\":1} x", "{\"a\" 1}", "[1,]", "\"open", "\"\\q\"", "tru", "", "-"}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> Json.parse("[".repeat(70) + "]".repeat(70)));
    }
}
