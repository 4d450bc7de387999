package app.inappmessaging.storage;

import app.filter.store.ItemStore;
import app.filter.store.ListQueries;
import app.time.Timestamp;

/**
 * Adds matches and isDelivered to ItemStore and ListQueries.
 */
public interface DeliveryDao extends ItemStore, ListQueries
{
    boolean matches(Timestamp timestamp);

    boolean isDelivered();
}
