/*
 * Contract for replacing every item with a list, reading the items back, and clearing them.
 */
package app.filter.store;

import java.util.List;

public interface ItemStore {
    void replaceAll(List<?> items);
    List getAll();
    void clear();
}
