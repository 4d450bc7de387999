package app.inappmessaging.storage;

import app.filter.store.ItemStore;
import app.filter.store.ResultsSink;

import java.util.Collection;
import java.util.List;

public interface RateLimitDao extends ItemStore, ResultsSink
{
    /**
     * Accepts any Collection of ids, while listLimitsById takes a single int.
     */
    List listLimitsByIds(Collection ids);

    List listLimitsById(int id);

    /**
     * Deletes the rows of the given trials (the v1 sync's synced trials, written again after).
     */
    void deleteByTrialIds(List<Integer> trialIds);
}
