/*
 * Deletes data of one table class, given the trials to keep and a delete strategy, and returns an
 * Int.
 */
package com.belvania.fieldtrials.sync.response

interface SyncableDataDeleteHandler {
    fun <T> delete(
        trialsToKeep: List<String>,
        tableClass: Class<T>,
        strategy: SyncableDataDeleteStrategy,
    ): Int
}
