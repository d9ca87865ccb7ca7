/*
 * Wraps an org.json value and classifies it as one JsonType, turning JSONObject.NULL, missing
 * members and unsupported values into a NULL node. parse accepts text only when it is one complete
 * JSON value. get and getItem return fresh nodes, so lookups can be chained without null checks.
 * The as- methods convert values with fallbacks, while put and json convert back into org.json
 * values and plain copies into Java collections.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A null-safe node over a parsed JSON value: a missing key or bad text gives a NULL node, never null.
 */
public class JsonObject {

    public enum JsonType {
        NULL, OBJECT, ARRAY, STRING, NUMBER, BOOLEAN
    }

    /**
     * The constructor and put set this together with node.
     */
    public JsonType type;
    private Object node;

    public JsonObject() {
        this(new JSONObject());
    }

    public JsonObject(Map<String, ?> map) {
        this(new JSONObject(map));
    }

    /**
     * Any value outside the five handled kinds, including JSONObject.NULL and null, becomes a NULL
     * node.
     */
    JsonObject(Object value) {
        node = value == JSONObject.NULL ? null : value;
        if (node instanceof JSONObject) {
            type = JsonType.OBJECT;
        } else if (node instanceof JSONArray) {
            type = JsonType.ARRAY;
        } else if (node instanceof String) {
            type = JsonType.STRING;
        } else if (node instanceof Number) {
            type = JsonType.NUMBER;
        } else if (node instanceof Boolean) {
            type = JsonType.BOOLEAN;
        } else {
            node = null;
            type = JsonType.NULL;
        }
    }

    public static JsonObject parse(String text) {
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            // The tokener also takes bare words as strings; those, and trailing text, are no JSON.
            if (tokener.nextClean() == 0 && !(value instanceof String && !text.trim().startsWith("\""))) {
                return new JsonObject(value);
            }
        } catch (Exception e) {
            // not JSON
        }
        return new JsonObject((Object) null);
    }

    public JsonObject get(String key) {
        // opt gives null for a missing key. So parse("{\"a\":[1]}").get("a").getItem(0).asInt() is
        // 1, and get("b").getItem(0) is a NULL node.
        return new JsonObject(node instanceof JSONObject ? ((JSONObject) node).opt(key) : null);
    }

    public JsonObject getItem(int index) {
        return new JsonObject(node instanceof JSONArray ? ((JSONArray) node).opt(index) : null);
    }

    public List<JsonObject> asList() {
        List<JsonObject> list = new ArrayList<>();
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                list.add(getItem(i));
            }
        }
        return list;
    }

    /**
     * The value as text, or null for a NULL node.
     */
    public String asString() {
        // Uses the raw value's toString: an object or array gives its JSON text, and a string
        // comes back unquoted, unlike this class's toString.
        return node == null ? null : node.toString();
    }

    public String asString(String def) {
        return node == null ? def : node.toString();
    }

    public String asStringOr(String def) {
        return asString(def);
    }

    public String getString(String def) {
        return asString(def);
    }

    public int asInt() {
        // Numbers are truncated by longValue, so 3.9 gives 3. A string is trimmed and parsed, so "
        // 12 " gives 12 and "12.5" gives 0.
        Long l = asLong();
        return l == null ? 0 : l.intValue();
    }

    /**
     * The value as a number, or null when it is none.
     */
    public Long asLong() {
        if (node instanceof Number) {
            return ((Number) node).longValue();
        }
        try {
            return node instanceof String ? Long.valueOf(((String) node).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public long asLongOr(long def) {
        Long l = asLong();
        return l == null ? def : l;
    }

    public boolean asBoolean(boolean def) {
        if (node instanceof Boolean) {
            return (Boolean) node;
        }
        // Only the exact lower-case strings count; "TRUE" or the number 1 return def.
        if ("true".equals(node) || "false".equals(node)) {
            return Boolean.parseBoolean((String) node);
        }
        return def;
    }

    public boolean asBooleanOr(boolean def) {
        return asBoolean(def);
    }

    public Set<String> keys() {
        Set<String> keys = new LinkedHashSet<>();
        if (node instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) node).keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
        }
        return keys;
    }

    /**
     * The members as plain Java values (maps, lists, strings, numbers, booleans, null).
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> entries() {
        Object v = getValue();
        // Collections.emptyMap is immutable, while the map from plain is a new LinkedHashMap that
        // the caller may change.
        return v instanceof Map ? (Map<String, Object>) v : Collections.emptyMap();
    }

    /**
     * The value as a plain Java value.
     */
    public Object getValue() {
        return plain(node);
    }

    /**
     * Copies recursively, so the result shares no org.json containers with the node, and
     * JSONObject.NULL at any depth becomes null.
     */
    private static Object plain(Object v) {
        if (v instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, plain(((JSONObject) v).opt(k)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) {
                list.add(plain(((JSONArray) v).opt(i)));
            }
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    /**
     * Sets a member; a node that is no object becomes an empty object first.
     */
    public JsonObject put(String key, Object value) {
        // An array or scalar node is discarded here, so put on a parsed array leaves only the new
        // member.
        if (!(node instanceof JSONObject)) {
            node = new JSONObject();
            type = JsonType.OBJECT;
        }
        try {
            ((JSONObject) node).put(key, json(value));
        } catch (JSONException e) {
            // JSONObject.put rejects some values, such as non-finite doubles; the failure surfaces
            // as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    static Object json(Object value) {
        if (value instanceof JsonObject) {
            Object v = ((JsonObject) value).node;
            // The inner node is shared, not copied, so changing the child later also changes the
            // parent. null becomes JSONObject.NULL so the key stays present.
            return v == null ? JSONObject.NULL : v;
        }
        return value == null ? JSONObject.NULL : JSONObject.wrap(value);
    }

    @Override
    public String toString() {
        if (node instanceof String) {
            // Quoted so the output is valid JSON; a NULL node prints null.
            return JSONObject.quote((String) node);
        }
        return String.valueOf(node);
    }
}
