package app.inappmessaging.storage;

import app.filter.store.CollectionStore;
import app.filter.store.IndexedQueries;
import app.filter.store.ListQueries;
import app.filter.store.ResultsSink;
import app.models.DimensionModel;
import kotlinx.datetime.Instant;

import java.util.Collection;
import java.util.List;

/**
 * The only interface here that joins CollectionStore, ListQueries, IndexedQueries and ResultsSink.
 */
public interface SyncDao extends CollectionStore, ListQueries, IndexedQueries, ResultsSink
{
    List listSyncByIds(Collection ids);

    /**
     * Two String arguments come before the id, so swapping key and value compiles.
     */
    void updateSync(String key, String value, int id);

    boolean matches(Instant timestamp);

    boolean isSyncing();

    List listSyncPage(Collection ids, int limit);

    List listPendingSync();

    DimensionModel getSyncState(String key);

    /**
     * Drops what the store keeps of its table so the next reads go back to it (the v1 sync's answer).
     */
    void clearCache();
}
