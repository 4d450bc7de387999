package app.inappmessaging.storage;

import app.filter.store.ItemStore;
import app.filter.store.ResultsSink;

/**
 * Declares no methods of its own. It only joins ItemStore and ResultsSink under one type.
 */
import java.util.List;

public interface SessionMarker extends ItemStore, ResultsSink
{

    /**
     * Deletes the rows of the given trials (the v1 sync's synced trials, written again after).
     */
    void deleteByTrialIds(List<Integer> trialIds);
}
