/*
 * Holds one scheduled visit observation decoded from sync JSON; SerialName maps the snake_case
 * keys, and measurement_meta_id lands in brameTorId.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncDataScheduledVisitObservationAPIModel(
    val id: String,
    @SerialName("scheduled_visit_id")
    val scheduledVisitId: String,
    @SerialName("measurement_meta_id")
    val brameTorId: String
)
