/*
 * Receives the unit picker's input: search term edits and a unit chosen by its indexes.
 */
package com.belvania.fieldtrials.overview.filters.components

interface ObservationUnitPresenter {

    fun onSearchTermChanged(term: String)

    fun onUnitSelected(brameTorIndex: Int, unitIndex: Int)
}
