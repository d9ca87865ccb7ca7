/*
 * Converts every value of a map to a string with the given function while keeping the keys.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Small map operations.
 */
public class MapUtils {

    public static Map<String, String> mapValues(Map<String, ?> map, Function<Object, String> function) {
        // LinkedHashMap keeps the keys in the order the source map iterates them.
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : map.entrySet()) {
            result.put(e.getKey(), function.apply(e.getValue()));
        }
        return result;
    }
}
