package app.inappmessaging.storage;

import app.chart.TrialDetailDataModel;
import app.filter.store.ItemStore;
import app.filter.store.ResultsSink;
import app.models.ExperimentModel;

import java.util.List;
import java.util.Map;

public interface ExperimentDao extends ItemStore, ResultsSink
{
    Map queryExperimentMap(List ids);

    ExperimentModel getExperiment(int id);

    /**
     * Four raw lists in a row, so passing them in the wrong order still compiles.
     */
    List queryExperimentsByFilters(List ids, List names, List tags, List states, String query);

    List listExperiments();

    List listExperimentsById(int id);

    boolean isExperimentActive(int id);

    List listExperimentsByKeys(List keys);

    List listRunningExperiments();

    /**
     * Returns TrialDetailDataModel rather than ExperimentModel.
     */
    TrialDetailDataModel getExperimentState(int id);
}
