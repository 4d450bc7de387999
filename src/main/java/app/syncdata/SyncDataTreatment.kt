/*
 * Holds one treatment decoded by kotlinx.serialization, tied to a trial through trialId and
 * carrying a list of integer factors.
 */
package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the optional key is absent from the JSON, isOptional becomes false; every other property has
 * no default, so decoding fails when it is missing.
 */
@Serializable
data class SyncDataTreatmentAPIModel (
    val id: Int,
    val name: String,
    @SerialName("control")
    val isControl: Boolean,
    @SerialName("disabled")
    val isDisabled: Boolean,
    @SerialName("optional")
    val isOptional: Boolean = false,
    val order: Int,
    @SerialName("trial_id")
    val trialId: Int,
    val factors: List<Int>
)
