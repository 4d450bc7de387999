/*
 * Holds one scheduled-visit observation decoded by kotlinx.serialization, with the snake_case JSON
 * keys mapped onto properties; measurement_meta_id lands in brameTorId.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncTrialScheduledVisitObservationAPIModel(
    val id: Int,
    @SerialName(value = "scheduled_visit_id") val scheduledVisitId: Int,
    @SerialName(value = "measurement_meta_id") val brameTorId: Int
)
