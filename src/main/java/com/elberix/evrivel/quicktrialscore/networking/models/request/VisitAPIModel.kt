/*
 * Describes one visit record as JSON for network requests, with snake_case keys mapped through
 * @SerialName; the date and the three timestamps use kotlinx.datetime types.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * By default, kotlinx.datetime writes LocalDate and Instant as ISO-8601 strings.
 */
@Serializable
data class VisitAPIModel(
    val id: String,
    @SerialName("scheduled_visit_id") val scheduledVisitId: Int,
    @SerialName("site_id") val siteId: String?,
    @SerialName("deleted") val isDeleted: Boolean,
    @SerialName("history_id") val historyId: String,
    val date: LocalDate?,
    val timestamp: Instant?,
    @SerialName("created_timestamp") val createdTimestamp: Instant?,
    @SerialName("marked_completed") val markedCompleted: Boolean,
)
