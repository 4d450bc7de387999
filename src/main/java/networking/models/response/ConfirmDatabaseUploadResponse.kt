package networking.models.response

import kotlinx.serialization.Serializable

/**
 * A representation of a database upload confirmation on the network
 *
 * @property saved A boolean that represents whether the database upload was successful
 */
@Serializable
data class ConfirmDatabaseUploadResponse(
    val saved: Boolean
)
