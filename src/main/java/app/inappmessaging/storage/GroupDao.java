package app.inappmessaging.storage;

import app.filter.store.ItemStore;
import app.filter.store.ResultsSink;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface GroupDao extends ItemStore, ResultsSink
{
    List listGroupsById(int id);

    Map queryGroupsByKeys(List keys);

    List listGroupMembers(int id);

    List listGroupsForId(int id);

    /**
     * Accepts any Collection, while queryGroupsByKeys and queryGroupsByNames take a List.
     */
    Map queryGroupMap(Collection ids);

    List listGroupsWith(int id, List items);

    Map queryGroupsByNames(List names);

    Map queryGroupsByIds(Collection ids);

    /**
     * Two int parameters, so swapping id and value compiles.
     */
    void updateGroup(int id, int value, String name);

    List countGroups(int id);

    /**
     * Deletes the measurement metas (with their limits) of the given trials (the v1 sync's synced trials).
     */
    void deleteByTrialIds(List<Integer> trialIds);
}
