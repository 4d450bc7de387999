/*
 * Serializable response whose JSON key upload_db_on_next_sync decodes into shouldUpload.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShouldUploadDatabaseResponse(
    @SerialName("upload_db_on_next_sync") val shouldUpload: Boolean,
)
