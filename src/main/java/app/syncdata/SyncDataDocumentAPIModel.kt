/*
 * Holds one trial document's ids, stored and user file names and MIME type, mapped to snake_case
 * JSON keys.
 */
package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncDataDocumentAPIModel(
    @SerialName("id") val id: String,
    @SerialName("trial_id") val trialId: String,
    @SerialName("file_name") val fileName: String,
    @SerialName("user_file_name") val userFileName: String,
    @SerialName("mime_type") val mimeType: String
)
