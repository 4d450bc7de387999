/*
 * Describes one trial visit as decoded from the sync payload, with SerialName mapping snake_case
 * keys such as "deleted" and "marked_completed" onto property names.
 */
package sync.trial

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Instant and LocalDate decode from ISO-8601 strings; date, historyId and siteId accept JSON null.
 */
@Serializable
data class SyncTrialVisitAPIModel(
    val id: String,
    val date: LocalDate?,
    val timestamp: Instant,
    @SerialName("created_timestamp") val createdTimestamp: Instant,
    @SerialName("deleted") val isDeleted: Boolean,
    @SerialName("scheduled_visit_id") val scheduledVisitId: Int,
    @SerialName("history_id") val historyId: String?,
    @SerialName("site_id") val siteId: String?,
    @SerialName("marked_completed") val isCompleted: Boolean
)
