package app.inappmessaging.storage;

import app.filter.store.ItemStore;
import app.filter.store.ListQueries;
import kotlinx.datetime.Instant;

/**
 * Adds matches and isDelivered to ItemStore and ListQueries.
 */
public interface DeliveryDao extends ItemStore, ListQueries
{
    boolean matches(Instant timestamp);

    boolean isDelivered();

    /**
     * Drops what the store keeps of its table so the next reads go back to it (the v1 sync's answer).
     */
    void clearCache();
}
