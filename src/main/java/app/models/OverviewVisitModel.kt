package app.models

import Pg.j_2

data class OverviewVisitModel(val id: String?,
                              val scheduledVisitId: Int?,
                              val siteId: String?,
                              val name: String,
                              val order: Int,
                              val scheduledDate: j_2?,
                              val actualDate: j_2?,
                              val isCompleted: Boolean,
                              val shouldShowDatePopup: Boolean,
                              val canAdd: Boolean,
                              val canDelete: Boolean,
                              val measurementMetasPerDataset: Map<Int, Int>) {

    /**
     * Computed once at construction in the map's key iteration order; an empty map gives an empty
     * list.
     */
    val datasetIds: List<Int> = measurementMetasPerDataset.keys.toList()
}
