/*
 * Holds one measurement type decoded from sync JSON.
 */
package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key rating fills isRating.
 */
@Serializable
data class SyncTrialMeasurementTypeAPIModel(
    val id: Int,
    val name: String,
    @SerialName("rating") val isRating: Boolean
)
