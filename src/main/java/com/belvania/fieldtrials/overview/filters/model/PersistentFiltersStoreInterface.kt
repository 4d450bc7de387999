/*
 * Contract for saving and loading a trial's overview filters, keyed by trial id.
 */
package com.belvania.fieldtrials.overview.filters.model

interface PersistentFiltersStoreInterface {
    fun store(filters: PersistentFilters, trialId: String)
    fun load(trialId: String): PersistentFilters
}
