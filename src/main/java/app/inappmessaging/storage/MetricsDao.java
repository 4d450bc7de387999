package app.inappmessaging.storage;

import app.filter.store.ItemStore;
import app.filter.store.ResultsSink;

import java.util.List;

/**
 * Adds only listMetricsById to ItemStore and ResultsSink. The raw List result is unchecked.
 */
public interface MetricsDao extends ItemStore, ResultsSink
{
    List listMetricsById(int id);

    /**
     * Deletes the actions of the given trials (the v1 sync's synced trials, written again after).
     */
    void deleteByTrialIds(List<Integer> trialIds);
}
