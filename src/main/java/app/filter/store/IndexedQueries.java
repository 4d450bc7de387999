/*
 * Contract for access by position: fetching a page from a start index, or removing or selecting
 * one entry.
 */
package app.filter.store;

import java.util.List;

public interface IndexedQueries {
    List getPage(int startIndex);
    void removeAt(int index);
    void selectAt(int index);
}
