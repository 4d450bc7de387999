/*
 * Describes one scheduled visit from sync data, decoded by kotlinx.serialization, with each
 * snake_case JSON key mapped onto a Kotlin property.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The date popup flag defaults to true when its key is absent from the JSON, and the fields typed
 * Int? accept null values.
 */
@Serializable
data class SyncDataScheduledVisitAPIModel(
    val id: Int,
    val name: String,
    val code: String,
    @SerialName("trial_id") val trialId: String,
    @SerialName("base_date_id") val baseDateId: Int?,
    @SerialName("days_offset") val daysOffset: Int?,
    @SerialName("days_after_planting") val daysAfterPlanting: Int?,
    val order: Int,
    @SerialName("n_min_visits") val minimumNumberOfVisits: Int,
    @SerialName("n_max_visits") val maximumNumberOfVisits: Int?,
    @SerialName("repetition_number_of_days") val numberOfDaysBetweenEachRepetition: Int?,
    @SerialName("maximum_number_of_repetitions") val maximumNumberOfRepetitions: Int?,
    @SerialName("mobile_date_popup_enabled") val shouldShowDatePopup: Boolean = true,
)
