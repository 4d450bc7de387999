/*
 * Joins CollectionStore and ResultsSink under one type without adding methods.
 */
package app.inappmessaging.storage;

import app.filter.store.CollectionStore;
import app.filter.store.ResultsSink;

public interface ReceiptMarker extends CollectionStore, ResultsSink
{
}
