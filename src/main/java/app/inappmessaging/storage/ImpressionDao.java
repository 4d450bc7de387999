package app.inappmessaging.storage;

import app.filter.store.ItemStore;
import app.filter.store.ResultsSink;

import java.util.List;
import java.util.Map;

/**
 * Raw types throughout, so element mismatches show up only as casts failing at runtime.
 */
public interface ImpressionDao extends ItemStore, ResultsSink
{
    Map queryCountsByKeys(List keys);

    Map queryMapByIds(List ids);

    List listAll();

    Map queryMapByCodes(List codes);

    List listByKeys(List keys);

    List listByRefs(List refs);

    List listByNames(List names);

    /**
     * Takes three ints, so a swapped start and end still compiles.
     */
    List listInRange(int id, int start, int end);

    List listByTags(List tags);

    /**
     * Deletes the rows of the given trials (the v1 sync's synced trials, written again after).
     */
    void deleteByTrialIds(List<Integer> trialIds);
}
