/*
 * Combines Query's fact persistence operations with the DataStore contract in one interface.
 */
package app.data;

import store.DataStore;

public interface DataQuery extends Query, DataStore
{
}
