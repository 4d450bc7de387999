/*
 * Contract for taking a list snapshot, refreshing it, and closing.
 */
package app.filter.store;

import java.util.List;

public interface ListQueries {
    List snapshot();
    void refresh();
    void close();
}
