package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A representation of a file upload confirmation on the network
 *
 * @property isSaved A boolean that represents whether the file upload was successful
 */
@Serializable
data class ConfirmFileUploadResponse(
    @SerialName("saved")
    val isSaved: Boolean
)
