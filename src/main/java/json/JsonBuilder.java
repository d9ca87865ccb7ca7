/*
 * Offers chained builders: ObjectBuilder puts members into one JsonObject, and ArrayBuilder
 * collects JsonObject nodes into a JSONArray wrapped as an ARRAY JsonObject. object and create do
 * the same thing.
 */
package json;

import org.json.JSONArray;

/**
 * Builds JSON objects and arrays in chains.
 */
public class JsonBuilder {

    public static ObjectBuilder object() {
        return new ObjectBuilder();
    }

    public static ObjectBuilder create() {
        return new ObjectBuilder();
    }

    public static ArrayBuilder array() {
        return new ArrayBuilder();
    }

    public static class ObjectBuilder {
        private final JsonObject object = new JsonObject();

        public ObjectBuilder put(String key, Object value) {
            object.put(key, value);
            return this;
        }

        public JsonObject build() {
            // Returns the live object, not a copy, so later put calls still change it.
            return object;
        }

        @Override
        public String toString() {
            return object.toString();
        }
    }

    public static class ArrayBuilder {
        private final JSONArray array = new JSONArray();

        public ArrayBuilder add(JsonObject item) {
            // A NULL item is stored as JSONObject.NULL; any other item adds its underlying node,
            // which stays shared with that item.
            array.put(JsonObject.json(item));
            return this;
        }

        public JsonObject build() {
            return new JsonObject(array);
        }
    }
}
