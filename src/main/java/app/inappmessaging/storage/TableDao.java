/*
 * A CollectionStore and ResultsSink that adds a map query by keys and an int row count.
 */
package app.inappmessaging.storage;

import app.filter.store.CollectionStore;
import app.filter.store.ResultsSink;

import java.util.Collection;
import java.util.Map;

public interface TableDao extends CollectionStore, ResultsSink
{
    Map queryTableMap(Collection keys);

    int countRows();
}
