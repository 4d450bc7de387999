/*
 * Event store adding lookups by id or key lists, a pending list and an existence check.
 */
package app.inappmessaging.storage;

import app.filter.store.CollectionStore;
import app.filter.store.ResultsSink;

import java.util.List;

public interface EventDao extends CollectionStore, ResultsSink
{
    List listEventsByIds(List ids);

    List listEventsByKeys(List keys);

    List listPending();

    boolean hasEvent(int id);
}
