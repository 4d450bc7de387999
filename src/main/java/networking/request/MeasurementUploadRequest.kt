/*
 * Describes one measurement upload as a serializable record whose properties map to snake_case
 * keys, such as fact_id for id.
 */
package networking.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The picture_id entry may be null.
 */
@Serializable
data class MeasurementUploadRequest(
    @SerialName("app_version") val appVersion: String,
    @SerialName("device") val device: Device,
    @SerialName("fact_id") val id: String,
    @SerialName("mm_internal_order") val order: Int,
    @SerialName("content_type") val contentType: String,
    @SerialName("picture_id") val pictureId: String?,
)
