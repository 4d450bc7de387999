/*
 * Holds one treatment from a trial sync response, decoded from JSON by kotlinx.serialization.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys control, disabled and optional map to is-prefixed properties; a missing optional key
 * decodes as false, while other missing fields fail decoding.
 */
@Serializable
data class SyncTrialTreatmentAPIModel(
    val id: Int,
    val name: String,
    @SerialName(value = "control") val isControl: Boolean,
    @SerialName(value = "disabled") val isDisabled: Boolean,
    @SerialName(value = "optional") val isOptional: Boolean = false,
    val order: Int,
    val factors: List<Int>
)
