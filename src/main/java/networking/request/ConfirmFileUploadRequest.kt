/*
 * Confirms a file upload by sending the device, the app version, and the id under the JSON key
 * extra_id.
 */
package networking.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmFileUploadRequest(
    @Polymorphic val device: Device,
    @SerialName("app_version") val appVersion: String,
    @SerialName("extra_id") var id: String
)
