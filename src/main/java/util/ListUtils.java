package util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * List helpers of the sync models.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * A new list holding mapper's result for each item, in the source order.
     */
    public static <T, R> List<R> map(List<T> items, Function<? super T, ? extends R> mapper) {
        List<R> result = new ArrayList<>(items.size());
        for (T item : items) {
            result.add(mapper.apply(item));
        }
        return result;
    }

    /** A new modifiable list holding the one item. */
    public static <T> ArrayList<T> singletonArrayList(T item) {
        ArrayList<T> result = new ArrayList<>(1);
        result.add(item);
        return result;
    }

    /** A new ArrayList of the items, in their order (as an intent's string list extra takes it). */
    public static ArrayList<String> toStringArrayList(List<String> items) {
        return new ArrayList<>(items);
    }
}
