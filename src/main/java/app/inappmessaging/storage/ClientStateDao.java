package app.inappmessaging.storage;

import app.filter.store.CollectionStore;
import app.filter.store.ResultsSink;

import java.util.List;

public interface ClientStateDao extends CollectionStore, ResultsSink
{
    List listStatesById(int id);

    /**
     * Key and value are both String, so swapping them compiles without warning.
     */
    void saveState(int id, String key, String value);

    /**
     * Deletes the rows of the given trials (the v1 sync's synced trials, written again after).
     */
    void deleteByTrialIds(List<Integer> trialIds);
}
