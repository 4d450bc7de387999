/*
 * Holds one visit as an overview shows it: optional ids and dates, a sort order, and flags for
 * completion, the date popup, adding and deleting.
 */
package app.models

import kotlinx.datetime.LocalDate

data class OverviewVisitModel(val id: String?,
                              val scheduledVisitId: Int?,
                              val siteId: String?,
                              val name: String,
                              val order: Int,
                              val scheduledDate: LocalDate?,
                              val actualDate: LocalDate?,
                              val isCompleted: Boolean,
                              val shouldShowDatePopup: Boolean,
                              val canAdd: Boolean,
                              val canDelete: Boolean,
                              val measurementMetasPerDataset: Map<Int, Int>) {

    /**
     * Computed once at construction in the map's key iteration order, so a map of 3 to 5 and 7 to
     * 2 gives 3, 7; not being a constructor property, it is left out of equals, hashCode, copy and
     * toString.
     */
    val datasetIds: List<Int> = measurementMetasPerDataset.keys.toList()
}
