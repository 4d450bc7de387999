/*
 * Joins CollectionStore and ResultsSink and adds listItems, which returns a raw List.
 */
package app.inappmessaging.storage;

import app.filter.store.CollectionStore;
import app.filter.store.ResultsSink;

import java.util.List;

public interface ItemReader extends CollectionStore, ResultsSink
{
    List listItems();
}
