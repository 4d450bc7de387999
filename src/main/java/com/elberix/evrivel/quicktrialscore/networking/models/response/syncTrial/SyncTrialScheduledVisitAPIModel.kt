/*
 * Holds one scheduled visit decoded from trial sync JSON, with SerialName mapping the snake_case
 * keys to Kotlin property names.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncTrialScheduledVisitAPIModel (
    val id : Int,
    val name : String,
    val code : String,
    @SerialName("base_date_id") val baseDateId : Int?,
    @SerialName("days_offset") val daysOffset : Int?,
    @SerialName("days_after_planting") val daysAfterPlanting : Int?,
    val order : Int,
    @SerialName("n_min_visits") val minimumNumberOfVisits : Int,
    @SerialName("n_max_visits") val maximumNumberOfVisits : Int?,
    @SerialName("repetition_number_of_days") val numberOfDaysBetweenEachRepetition : Int?,
    @SerialName("maximum_number_of_repetitions") val maximumNumberOfRepetitions : Int?,
    @SerialName("mobile_date_popup_enabled")
    val shouldShowDatePopup : Boolean = true
)
