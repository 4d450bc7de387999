package com.belvania.fieldtrials.utils;

import com.google.common.base.Joiner;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

    public static String[] toStringArray(Collection<String> values) {
        return values.toArray(new String[0]);
    }

    /**
     * Joins the values into one key, a null value counting as empty. Lists with equal values in
     * the same order give the same key.
     */
    public static String fingerprint(List<?> values) {
        return Joiner.on('|').useForNull("").join(values);
    }

    /**
     * Pairs keys and values by position, keeping the key order. Both lists must have the same
     * size.
     */
    public static <K, V> Map<K, V> zip(List<K> keys, List<? extends V> values) {
        if (keys.size() != values.size()) {
            throw new IllegalArgumentException("Unable to zip lists of different sizes");
        }
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            map.put(keys.get(i), values.get(i));
        }
        return map;
    }

    /**
     * Reorders the entries [from, to) of the row that starts at offset: entry from + i takes the
     * entry that was at ordering.get(i). tmp must hold at least to - from entries.
     */
    @SuppressWarnings("unchecked")
    public static <T> void swapAll(T[] values, int offset, List<Integer> ordering, int from, int to, Object[] tmp) {
        for (int i = from; i < to; i++) {
            tmp[i - from] = values[offset + ordering.get(i - from)];
        }
        for (int i = from; i < to; i++) {
            values[offset + i] = (T) tmp[i - from];
        }
    }

    /**
     * The same reordering for an int array, without an offset.
     */
    public static void swapAll(int[] values, List<Integer> ordering, int from, int to, int[] tmp) {
        for (int i = from; i < to; i++) {
            tmp[i - from] = values[ordering.get(i - from)];
        }
        for (int i = from; i < to; i++) {
            values[i] = tmp[i - from];
        }
    }
}
