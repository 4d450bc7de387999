package app.inappmessaging.storage;

import app.chart.TrialDetailDataModel;
import app.filter.store.ItemStore;
import app.filter.store.ResultsSink;
import app.models.TrialModel;
import app.sync.SyncedTrial;

import java.util.List;
import java.util.Map;

public interface ExperimentDao extends ItemStore, ResultsSink
{
    Map queryExperimentMap(List ids);

    TrialModel getExperiment(int id);

    /**
     * Trial ids, crop ids, customer ids, partner ids, then the search text. The three Integer
     * lists can still be passed in the wrong order unnoticed.
     */
    List<SyncedTrial> queryExperimentsByFilters(List<Integer> ids, List<String> names, List<Integer> tags, List<Integer> states, String query);

    List listExperiments();

    List listExperimentsById(int id);

    boolean isExperimentActive(int id);

    List listExperimentsByKeys(List keys);

    List listRunningExperiments();

    /**
     * Returns TrialDetailDataModel rather than TrialModel.
     */
    TrialDetailDataModel getExperimentState(int id);

    /**
     * Deletes the rows of the given trials (the v1 sync's synced trials, written again after).
     */
    void deleteByTrialIds(List<Integer> trialIds);
}
