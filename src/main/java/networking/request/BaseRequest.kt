/*
 * Request body pairing the app version string with a serialized description of the sending Device.
 */
package networking.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BaseRequest(
    @SerialName("app_version")
    val appVersion: String,
    @SerialName("device")
    val device: Device
)
