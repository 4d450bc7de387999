/*
 * A visit with sync state and completion and deletion flags; id and timestamp implement
 * Identifiable, and only date and siteId are nullable.
 */
package app.models

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate

data class VisitModel(
    override val id: String,
    val date: LocalDate?,
    override val timestamp: Instant,
    val createdTimestamp: Instant,
    val state: SyncState,
    val isDeleted: Boolean,
    val isCompleted: Boolean,
    val historyId: String,
    val scheduledVisitId: Int,
    val siteId: String?,
) : Identifiable
