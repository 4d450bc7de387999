/*
 * Confirms a measurement upload by sending the device, the app version, the id as fact_id and the
 * order as mm_internal_order.
 */
package networking.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * pictureId is nullable, so a measurement can be confirmed without a picture.
 */
@Serializable
data class ConfirmMeasurementUploadRequest(
    @Polymorphic val device: Device,
    @SerialName("app_version") val appVersion: String,
    @SerialName("fact_id") var id: String,
    @SerialName("mm_internal_order") val order: Int,
    @SerialName("picture_id") val pictureId: String?
)
