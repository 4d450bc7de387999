/*
 * Trigger store over CollectionStore and ResultsSink that lists triggers, either all or by keys,
 * deletes a collection of them and reads one UnitModel.
 */
package app.inappmessaging.storage;

import app.filter.store.CollectionStore;
import app.filter.store.ResultsSink;
import app.models.UnitModel;

import java.util.Collection;
import java.util.List;

public interface TriggerDao extends CollectionStore, ResultsSink
{
    List listTriggersByKeys(List keys);

    UnitModel getTriggerStore();

    List listTriggers();

    void deleteTriggers(Collection triggers);
}
