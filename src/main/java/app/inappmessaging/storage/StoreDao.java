package app.inappmessaging.storage;

import app.filter.store.CollectionStore;
import app.filter.store.IndexedQueries;
import app.filter.store.ListQueries;
import app.models.VisitModel;
import kotlinx.datetime.Instant;

import java.util.List;

/**
 * Joins CollectionStore, ListQueries and IndexedQueries, but not ResultsSink.
 */
public interface StoreDao extends CollectionStore, ListQueries, IndexedQueries
{
    String getStoredValue(int id, String key);

    void setListener(VisitModel visit);

    boolean hasKey(String key);

    List listByKeysSorted(List keys);

    boolean matches(Instant timestamp);

    boolean isOpen();

    List listAllEntries();

    List listEntriesByKeys(List keys);

    List listEntriesByScope(int id, String scope);

    /**
     * Takes only the scope name, unlike listEntriesByScope, which also takes an id.
     */
    void clearScope(String scope);

    /**
     * Drops what the store keeps of its table so the next reads go back to it (the v1 sync's answer).
     */
    void clearCache();
}
