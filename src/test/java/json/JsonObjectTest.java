/*
 * Checks JsonObject's tolerant reading and JsonBuilder's output. A missing key or index yields a
 * NULL-typed object whose getters give null or the default. asLong reads a numeric string. Text
 * that isn't JSON, or has trailing text, parses to NULL. entries() gives plain maps and lists. A
 * built object parsed back from toString() keeps its values.
 */
package json;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonObjectTest {

    @Test
    public void chainsAreNullSafe() {
        JsonObject o = JsonObject.parse("{\"success\":true,\"keys\":[{\"id\":5},{\"id\":\"6\"}],\"n\":null}");
        assertTrue(o.get("success").asBoolean(false));
        // The second id is the string "6", yet asLong still gives 6.
        assertEquals(Long.valueOf(6), o.get("keys").getItem(1).get("id").asLong());
        assertEquals(5, o.get("keys").asList().get(0).get("id").asInt());
        // Each step on a missing key or index keeps returning an object, so the chain ends in null
        // instead of an exception.
        assertNull(o.get("a").get("b").getItem(3).asString());
        assertEquals("Bearer", o.get("n").asStringOr("Bearer"));
        assertEquals(7L, o.get("missing").asLongOr(7));
        assertEquals(JsonObject.JsonType.NULL, JsonObject.parse("<error/>").type);
        // Trailing text after a valid object makes the whole parse NULL.
        assertEquals(JsonObject.JsonType.NULL, JsonObject.parse("{} trailing").type);
        assertTrue(JsonObject.parse("").keys().isEmpty());
        Map<String, Object> entries = o.entries();
        // assertEquals boxes 5 as an Integer, so entries() must give small whole numbers as
        // Integer for it to pass.
        assertEquals(5, ((Map<?, ?>) ((List<?>) entries.get("keys")).get(0)).get("id"));
    }

    @Test
    public void buildsObjectsAndArrays() {
        JsonObject built = JsonBuilder.object().put("id", 3L)
                .put("list", JsonBuilder.array().add(JsonBuilder.create().put("k", "v").build()).build()).build();
        // Parsing the built object's text proves toString() writes valid JSON.
        JsonObject back = JsonObject.parse(built.toString());
        assertEquals(3, back.get("id").asInt());
        assertEquals("v", back.get("list").getItem(0).get("k").asString());
    }
}
