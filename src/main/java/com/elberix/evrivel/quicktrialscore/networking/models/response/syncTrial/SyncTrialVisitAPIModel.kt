/*
 * Describes one trial visit as received in a sync response and decoded with kotlinx.serialization.
 * Dates and instants are read as ISO-8601 text, and @SerialName maps the snake_case JSON keys onto
 * the Kotlin properties.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only date, historyId and siteId accept a JSON null; every other field must hold a value of its
 * declared type, or decoding fails.
 */
@Serializable
data class SyncTrialVisitAPIModel(
    val id: String,

    @Serializable(with = LocalDateIso8601Serializer::class)
    val date: LocalDate?,

    @Serializable(with = InstantIso8601Serializer::class)
    val timestamp: Instant,

    @SerialName("created_timestamp")
    @Serializable(with = InstantIso8601Serializer::class)
    val createdTimestamp: Instant,

    @SerialName("deleted")
    val isDeleted: Boolean,

    @SerialName("scheduled_visit_id")
    val scheduledVisitId: Int,

    @SerialName("history_id")
    val historyId: String?,

    @SerialName("site_id")
    val siteId: String?,

    @SerialName("marked_completed")
    val isCompleted: Boolean
)
