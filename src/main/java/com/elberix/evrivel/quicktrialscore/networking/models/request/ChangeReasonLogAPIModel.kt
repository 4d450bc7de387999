/*
 * Request body that records a reason for changing one fact log entry, serialized with
 * kotlinx.serialization.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property brameTorId is sent under the JSON key measurement_meta_id.
 */
@Serializable
data class ChangeReasonLogAPIModel(
    val id: String,
    @SerialName("fact_log_id")
    val factLogId: String,
    @SerialName("fact_id")
    val factId: String,
    @SerialName("measurement_meta_id")
    val brameTorId: String,
    @SerialName("trial_id")
    val trialId: String,
    val reason: String
)
