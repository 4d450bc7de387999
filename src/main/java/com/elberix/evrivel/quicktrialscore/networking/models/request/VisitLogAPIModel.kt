/*
 * Holds one visit log record for JSON exchange through kotlinx.serialization, mapping camelCase
 * properties to snake_case keys and writing the date and instants as ISO-8601 strings.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding with default Json settings fails when any key is missing,
 * even for nullable fields.
 */
@Serializable
data class VisitLogAPIModel(
    val id: String,
    @SerialName("scheduled_visit_id")
    val scheduledVisitId: String,
    @SerialName("site_id")
    val siteId: String?,
    @SerialName("deleted")
    val isDeleted: Boolean,
    @SerialName("history_id")
    val historyId: String,
    @Serializable(with = LocalDateIso8601Serializer::class)
    val date: LocalDate?,
    @Serializable(with = InstantIso8601Serializer::class)
    val timestamp: Instant?,
    @SerialName("created_timestamp")
    @Serializable(with = InstantIso8601Serializer::class)
    val createdTimestamp: Instant?,
    @SerialName("source_id")
    val sourceId: String,
    val version: Int
)
