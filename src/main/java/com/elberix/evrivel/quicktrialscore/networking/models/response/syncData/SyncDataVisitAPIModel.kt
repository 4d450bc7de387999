/*
 * Holds one visit record from a sync response, decoded with kotlinx.serialization, which maps
 * snake_case JSON keys to these properties and parses ISO 8601 date and instant strings.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only date, historyId and siteId accept a JSON null; a null or wrongly formatted value in any
 * other field makes decoding fail.
 */
@Serializable
data class SyncDataVisitAPIModel(
    val id: String,
    @Serializable(with = LocalDateIso8601Serializer::class)
    val date: LocalDate?,
    @Serializable(with = InstantIso8601Serializer::class)
    val timestamp: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    @SerialName("created_timestamp")
    val createdTimestamp: Instant,
    @SerialName("deleted")
    val isDeleted: Boolean,
    @SerialName("scheduled_visit_id")
    val scheduledVisitId: String,
    @SerialName("history_id")
    val historyId: String?,
    @SerialName("site_id")
    val siteId: String?,
    @SerialName("marked_completed")
    val isCompleted: Boolean
)
