/*
 * A CollectionStore that can also list all its items and remove given ones.
 */
package app.inappmessaging.storage;

import app.filter.store.CollectionStore;

import java.util.Collection;
import java.util.List;

public interface Lookup extends CollectionStore
{
    void removeAll(Collection items);

    List listAll();
}
