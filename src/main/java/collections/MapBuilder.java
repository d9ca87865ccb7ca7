/*
 * A fluent builder whose put returns the builder itself, so calls can be chained before build
 * takes a snapshot.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a string map in insertion order.
 */
public class MapBuilder {

    /**
     * Putting a key again replaces its value but keeps the key's first position.
     */
    private final Map<String, String> map = new LinkedHashMap<>();

    public static MapBuilder create() {
        return new MapBuilder();
    }

    public MapBuilder put(String key, String value) {
        map.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        // A copy is returned, so later puts do not change maps that were already built.
        return new LinkedHashMap<>(map);
    }
}
