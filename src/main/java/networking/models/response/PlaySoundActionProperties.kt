/*
 * Carries the single required sound name for a play sound action.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaySoundActionProperties(
    @SerialName("sound_name")
    val soundName: String,
)
