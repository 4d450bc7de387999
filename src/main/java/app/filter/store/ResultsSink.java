/*
 * Contract with one method that receives a whole collection of results at once.
 */
package app.filter.store;

import java.util.Collection;

public interface ResultsSink {
    void acceptAll(Collection<?> results);
}
