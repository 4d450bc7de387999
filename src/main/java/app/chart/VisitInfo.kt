/*
 * Holds one visit's id, index, optional date, schedule and site links, plus add, delete and
 * completion flags.
 */
package app.chart

import kotlinx.datetime.LocalDate

data class VisitInfo(
    val id: String,
    val name: String,
    val date: LocalDate?,
    val index: Int,
    val scheduledVisitId: Int?,
    val siteId: String?,
    val canAdd: Boolean,
    val canDelete: Boolean,
    val isCompleted: Boolean
)
