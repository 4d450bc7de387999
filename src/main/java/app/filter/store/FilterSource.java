package app.filter.store;

import app.models.LogModel;

/**
 * Joins the collection, list and indexed contracts with a LogModel lookup by capture key.
 */
public interface FilterSource extends CollectionStore, ListQueries, IndexedQueries {

    /** Generic accessor for {@link LogModel} values. */
    LogModel resolveSource(String captureKey);

}
