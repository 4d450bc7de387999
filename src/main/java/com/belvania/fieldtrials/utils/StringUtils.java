package com.belvania.fieldtrials.utils;

import app.core.IdGenerator;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class StringUtils {

    /**
     * A new random id in the 36-character UUID form.
     */
    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The same components in the same order always give the same id. It is the MD5-based id of
     * the shared core, so records built here and there from the same parts share their id.
     */
    public static UUID uuidFromComponents(List<String> components) {
        return UUID.fromString(new IdGenerator().md5Uuid(components));
    }

    /**
     * As uuidFromComponents, after sorting a copy of the components, so their order does not
     * matter.
     */
    public static UUID uuidFromSortedComponents(Collection<String> components) {
        List<String> sorted = new ArrayList<>(components);
        Collections.sort(sorted);
        return uuidFromComponents(sorted);
    }

    /**
     * Upper-cases the first character, e.g. "name" gives "Name".
     */
    public static String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Quotes each value as an SQL string literal, doubling any quote inside it, and joins them
     * with commas for an IN (...) list, e.g. [a, b'c] gives 'a','b''c'.
     */
    public static String stringCollectionToSQLString(Collection<String> values) {
        List<String> quoted = new ArrayList<>(values.size());
        for (String value : values) {
            quoted.add("'" + value.replace("'", "''") + "'");
        }
        return Joiner.on(",").join(quoted);
    }
}
