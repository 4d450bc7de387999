package app.inappmessaging.storage;

import app.filter.store.CollectionStore;
import app.filter.store.IndexedQueries;
import app.filter.store.ListQueries;
import app.models.ExtraModel;
import kotlinx.datetime.Instant;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Has the same supertypes as StoreDao, with no ResultsSink.
 */
public interface QueueDao extends CollectionStore, ListQueries, IndexedQueries
{
    /**
     * Removes by name, while removeFromQueue takes a Collection of items.
     */
    void deleteFromQueue(String name);

    List listQueueByName(String name);

    List listQueue();

    List listQueueByIds(Collection ids);

    /**
     * Returns a raw Set, unlike the List results elsewhere in this interface.
     */
    Set queueIdsById(int id);

    List listQueueByKeys(Collection keys);

    boolean matches(Instant timestamp);

    boolean isQueueEmpty();

    List listQueueEntries();

    List listQueueItems();

    List listQueueById(int id);

    /**
     * Takes one int id plus any Collection of keys.
     */
    List listQueueFiltered(int id, Collection keys);

    List listQueueHeads();

    void removeFromQueue(Collection items);

    void enqueue(ExtraModel item);

    /**
     * Drops what the store keeps of its table so the next reads go back to it (the v1 sync's answer).
     */
    void clearCache();

    /**
     * The history ids of every extra: the v1 request's sync-back list.
     */
    List<String> getForRefresh();
}
