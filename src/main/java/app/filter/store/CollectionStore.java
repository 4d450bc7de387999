/*
 * Contract for adding a whole collection of items, reading them back as a raw list, and clearing
 * them.
 */
package app.filter.store;

import java.util.Collection;
import java.util.List;

public interface CollectionStore {
    void addAll(Collection<?> items);
    List getAll();
    void clear();
}
