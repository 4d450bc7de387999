package app.inappmessaging.storage;

import app.filter.store.ItemStore;
import app.filter.store.ResultsSink;

import java.util.List;
import java.util.Map;

/**
 * All parameters and results are raw types, so key and element types are not checked at compile
 * time.
 */
public interface CampaignDao extends ItemStore, ResultsSink
{
    Map queryCountsById(int id);

    Map queryCountsByIds(List ids);

    List listByCampaign(int campaignId);

    Map queryMapByKeys(List keys);

    List listByName(String name);

    /**
     * Deletes the rows of the given trials (the v1 sync's synced trials, written again after).
     */
    void deleteByTrialIds(List<Integer> trialIds);
}
