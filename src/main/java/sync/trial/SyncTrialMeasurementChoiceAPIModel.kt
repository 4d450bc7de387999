/*
 * Serializable sync record for one measurement choice; deleted defaults to false when the key is
 * absent, and file_name and file_public_url are nullable.
 */
package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncTrialMeasurementChoiceAPIModel(
    val id: Int,
    val name: String,
    @SerialName("measurement_type_id")
    val measurementTypeId: Int,
    val value: String,
    @SerialName("file_name")
    val fileName: String?,
    @SerialName("deleted")
    val isDeleted: Boolean = false,
    @SerialName("file_public_url")
    val fileURL: String?
)
