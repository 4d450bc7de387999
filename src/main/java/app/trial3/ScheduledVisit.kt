/*
 * Models a scheduled trial visit: its timing by days after planting or an offset, its allowed
 * range of visit counts and its date-popup flag, together with the adapters for its integer
 * columns.
 */
package app.trial3

import app.cash.sqldelight.ColumnAdapter

data class ScheduledVisit(
    val id: Int,
    val name: String,
    val code: String,
    val order: Int,
    val daysAfterPlanting: Int?,
    val daysOffset: Int?,
    val minVisitsCount: Int,
    val maxVisitsCount: Int?,
    val shouldShowDatePopup: Boolean,
    val baseDateId: Int?,
    val trialId: Int,
) {
    /**
     * Holds one Int-to-Long ColumnAdapter per integer column, nullable ones included: decode turns
     * a stored Long into the Int field and encode does the reverse.
     */
    class ScheduledVisitAdapter(
        val idAdapter: ColumnAdapter<Int, Long>,
        val orderAdapter: ColumnAdapter<Int, Long>,
        val daysAfterPlantingAdapter: ColumnAdapter<Int, Long>,
        val daysOffsetAdapter: ColumnAdapter<Int, Long>,
        val minVisitsCountAdapter: ColumnAdapter<Int, Long>,
        val maxVisitsCountAdapter: ColumnAdapter<Int, Long>,
        val baseDateIdAdapter: ColumnAdapter<Int, Long>,
        val trialIdAdapter: ColumnAdapter<Int, Long>,
    )
}
