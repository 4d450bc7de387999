/*
 * Describes one measurement choice in sync data, mapping snake_case JSON keys to Kotlin properties
 * through kotlinx.serialization.
 */
package app.syncdata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload without the deleted key decodes with isDeleted false.
 */
@Serializable
data class SyncDataMeasurementChoiceAPIModel(
    @SerialName("id") val id: String,
    @SerialName("name") val name: String,
    @SerialName("measurement_type_id") val measurementTypeId: String,
    @SerialName("value") val value: String,
    @SerialName("file_name") val fileName: String?,
    @SerialName("deleted") val isDeleted: Boolean = false,
    @SerialName("file_public_url") val fileURL: String?,
)
