/*
 * Walks a list once to find the first match, transform every element, or keep the matches, always
 * building a new result and leaving the input list unchanged.
 */
package collections;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Small list operations.
 */
public class ListUtils {

    /**
     * The first element that matches, or null.
     */
    public static <T> T find(List<T> list, Predicate<T> predicate) {
        // A null result is ambiguous: it means either that nothing matched or that the matching
        // element was itself null.
        for (T item : list) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    public static <A, B> List<B> map(List<A> list, Function<A, B> function) {
        // The result keeps the input's order and size, and it is presized to that size.
        List<B> result = new ArrayList<>(list.size());
        for (A item : list) {
            result.add(function.apply(item));
        }
        return result;
    }

    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
