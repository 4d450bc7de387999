package app.inappmessaging.storage;

import app.filter.store.ItemStore;
import app.filter.store.ResultsSink;

import java.util.List;
import java.util.Map;

/**
 * The two queries differ only in taking a List of ids or a single int.
 */
public interface MapDao extends ItemStore, ResultsSink
{
    Map queryMapByIds(List ids);

    Map queryMapById(int id);

    /**
     * Deletes the rows of the given trials (the v1 sync's synced trials, written again after).
     */
    void deleteByTrialIds(List<Integer> trialIds);
}
