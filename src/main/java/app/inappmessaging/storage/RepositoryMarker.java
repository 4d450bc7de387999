package app.inappmessaging.storage;

import app.filter.store.IndexedQueries;
import app.filter.store.ItemStore;
import app.filter.store.ListQueries;

/**
 * Declares no methods. It joins ItemStore, ListQueries and IndexedQueries.
 */
public interface RepositoryMarker extends ItemStore, ListQueries, IndexedQueries
{

    /**
     * Drops what the store keeps of its table so the next reads go back to it (the v1 sync's answer).
     */
    void clearCache();
}
