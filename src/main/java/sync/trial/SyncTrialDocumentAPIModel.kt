/*
 * Serializable trial document record from sync, mapping snake_case JSON keys such as trial_id and
 * mime_type onto Kotlin properties.
 */
package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncTrialDocumentAPIModel(
    val id: Int,
    @SerialName("trial_id")
    val trialId: Int,
    @SerialName("file_name")
    val fileName: String,
    @SerialName("user_file_name")
    val userFileName: String,
    @SerialName("mime_type")
    val mimeType: String
)
