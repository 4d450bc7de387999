/*
 * Count store over ItemStore and ResultsSink, with reads by names, ids, id and key pairs or a
 * group, returned as raw maps or lists, and writes that set or reset an id's count for a key.
 */
package app.inappmessaging.storage;

import app.filter.store.ItemStore;
import app.filter.store.ResultsSink;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CounterDao extends ItemStore, ResultsSink
{
    Map queryCountsByNames(List names);

    Map queryCountsByIds(List ids);

    Map queryCountsByPairs(Collection ids, Collection keys);

    /**
     * updateCount takes the key before the count, while updateCounts and resetCounts take the
     * count before the key.
     */
    void updateCount(int id, String key, int count);

    List listCountsByIds(Collection ids);

    List listCountsFiltered(int id, Collection keys, Set filter);

    Map queryAllCounts();

    void updateCounts(int id, int count, String key);

    int sumCounts(int id, int type);

    Map queryCountMap();

    Map queryCountsMapById(int id);

    List listCountsById(int id);

    Map queryCountsForId(int id);

    Map queryCountsMapByIds(Collection ids);

    Map queryCountsMapForId(int id);

    Map queryCountsMapByKeys(List keys);

    boolean hasCount(int id);

    void resetCounts(int id, int count, String key);

    /**
     * Boxed Integer, so a caller may get null where countById returns an int.
     */
    Integer getCountOrNull(int id);

    Map queryCountsSnapshot();

    List listCountsForGroup(int groupId);

    int countById(int id);

    /**
     * Deletes the rows of the given trials (the v1 sync's synced trials, written again after).
     */
    void deleteByTrialIds(List<Integer> trialIds);
}
