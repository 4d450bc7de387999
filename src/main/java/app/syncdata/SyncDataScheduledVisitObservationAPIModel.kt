/*
 * Links a scheduled visit to a measurement meta record by string ids in decoded sync data.
 */
package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Here measurement_meta_id is decoded into the property brameTorId.
 */
@Serializable
@SerialName("com.example.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataScheduledVisitObservationAPIModel")
data class SyncDataScheduledVisitObservationAPIModel(
    @SerialName("id") val id: String,
    @SerialName("scheduled_visit_id") val scheduledVisitId: String,
    @SerialName("measurement_meta_id") val brameTorId: String
)
