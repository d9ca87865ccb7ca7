/*
 * Collects string parameters in a LinkedHashMap, so build keeps first-insertion order; adding a
 * key again replaces its value in place.
 */
package network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters in the order they are added.
 */
public class ParamsBuilder {

    private final Map<String, String> params = new LinkedHashMap<>();

    public ParamsBuilder add(String key, String value) {
        // Null becomes "", so built maps hold no null values.
        params.put(key, value == null ? "" : value);
        return this;
    }

    public ParamsBuilder put(String key, Object value) {
        return add(key, value == null ? null : String.valueOf(value));
    }

    public Map<String, String> build() {
        return new LinkedHashMap<>(params);
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
