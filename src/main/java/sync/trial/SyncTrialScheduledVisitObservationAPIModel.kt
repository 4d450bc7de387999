/*
 * Links a scheduled visit to a measurement meta; the measurement_meta_id key decodes into
 * brameTorId.
 */
package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncTrialScheduledVisitObservationAPIModel(
    @SerialName("id")
    val id: Int,

    @SerialName("scheduled_visit_id")
    val scheduledVisitId: Int,

    @SerialName("measurement_meta_id")
    val brameTorId: Int,
)
