package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data object that contains the API response of the trials has changed API.
 * @param hasChanged: Boolean.
 * The value is true if trials data has changed.
 * The value is false if trials data has NOT changed.
 */
@Serializable
data class HasChangedTrialsResponse(
    @SerialName("has_changed_trials")
    val hasChanged: Boolean
)
