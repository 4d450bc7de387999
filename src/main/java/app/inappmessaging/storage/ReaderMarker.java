/*
 * A CollectionStore that lists readable items and removes a given collection of them.
 */
package app.inappmessaging.storage;

import app.filter.store.CollectionStore;

import java.util.Collection;
import java.util.List;

public interface ReaderMarker extends CollectionStore
{
    List listReadable();

    void removeReadable(Collection items);
}
