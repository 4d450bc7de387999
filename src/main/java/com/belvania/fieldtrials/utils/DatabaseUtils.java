/*
 * Helpers for building database queries from model lists: id-keyed maps, id lists and arrays, and
 * SQL parameter placeholders.
 */
package com.belvania.fieldtrials.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.belvania.fieldtrials.backend.db.models.AbstractModel;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseUtils {

    /**
     * A later item with the same id replaces an earlier one, so the map has one entry per distinct
     * id.
     */
    public static<IdType, T extends AbstractModel<IdType>> Map<IdType, T> toIdMap(Collection<T> list) {
        Map<IdType, T> map = new HashMap<>();
        for (T item : list) {
            map.put(item.getId(), item);
        }
        return map;
    }

    /**
     * Makes the bind list for an IN clause: count 3 gives "?,?,?", count 0 gives an empty string,
     * and a negative count makes nCopies throw.
     */
    public static String placeholders(int count) {
        List<String> questionMarks = Collections.nCopies(count, "?");
        return Joiner.on(",").join(questionMarks);
    }

    public static <T extends AbstractModelWithId> List<String> asIdList(List<T> list) {
        // Copies the ids into a new list rather than keeping Guava's lazy transformed view.
        return Lists.newArrayList(Iterables.transform(list, AbstractModelWithId::getId));
    }

    public static <T extends AbstractModelWithId> String[] asIdArray(List<T> list) {
        return CollectionUtils.toStringArray(asIdList(list));
    }
}
