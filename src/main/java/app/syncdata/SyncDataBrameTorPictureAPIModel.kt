/*
 * Describes one picture record decoded from sync JSON; each SerialName maps a snake_case key, so
 * measurement_meta_id fills brameTorId.
 */
package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncDataBrameTorPictureAPIModel(
    @SerialName("id") val id: String,
    @SerialName("measurement_meta_id") val brameTorId: String,
    @SerialName("description") val description: String,
    @SerialName("file_name") val fileName: String,
    @SerialName("file_public_url") val fileURL: String
)
