/*
 * Holds one picture record decoded from sync JSON with kotlinx.serialization.
 */
package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only description accepts JSON null; measurement_meta_id fills brameTorId.
 */
@Serializable
data class SyncTrialBrameTorPictureAPIModel(
    val id: Int,
    @SerialName("measurement_meta_id") val brameTorId: Int,
    val description: String?,
    @SerialName("file_name") val fileName: String,
    @SerialName("file_public_url") val fileURL: String
)
