/*
 * One measurement type from a trial sync response.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key rating decodes into isRating.
 */
@Serializable
data class SyncTrialMeasurementTypeAPIModel(
    val id: Int,
    val name: String,
    @SerialName("rating")
    val isRating: Boolean
)
