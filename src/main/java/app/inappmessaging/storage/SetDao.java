package app.inappmessaging.storage;

import kotlin.Pair;
import app.filter.store.ItemStore;
import app.filter.store.ResultsSink;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SetDao extends ItemStore, ResultsSink
{
    Set querySetByKeys(List keys);

    Map querySetMap();

    /**
     * Returns Integer, so assigning a null result to an int throws NullPointerException.
     */
    Integer getSetSize(int id);

    boolean hasSetItem(int id);

    List listSetItems(int id);

    /**
     * Returns a raw Set, as querySetByKeys does.
     */
    Set querySetByIds(List ids);

    boolean isSetMember(int id);

    Pair getSetInfo(int id);

    List listSetEntries(int id);

    Map querySetEntries();

    Map querySetIndex();

    /**
     * Deletes the rows of the given trials (the v1 sync's synced trials, written again after).
     */
    void deleteByTrialIds(List<Integer> trialIds);
}
