/*
 * Decodes one treatment entry from sync response JSON, mapping keys like "control" and "trial_id"
 * onto the property names below.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing "optional" key decodes as false, while every other property has no default, so its key
 * is required.
 */
@Serializable
data class SyncDataTreatmentAPIModel(
    val id: Int,
    val name: String,
    @SerialName("control") val isControl: Boolean,
    @SerialName("disabled") val isDisabled: Boolean,
    @SerialName("optional") val isOptional: Boolean = false,
    val order: Int,
    @SerialName("trial_id") val trialId: Int,
    val factors: List<Int>
)
