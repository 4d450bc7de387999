/*
 * Serializable change reason entry whose string fields tie it to a fact log, fact and trial.
 */
package networking.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChangeReasonLogAPIModel(
    @SerialName("id")
    val id: String,
    @SerialName("fact_log_id")
    val factLogId: String,
    @SerialName("fact_id")
    val factId: String,
    @SerialName("measurement_meta_id")
    val brameTorId: String,
    @SerialName("trial_id")
    val trialId: String,
    @SerialName("reason")
    val reason: String,
)
