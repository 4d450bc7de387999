/*
 * Android device description for JSON requests, serialized with snake_case keys and usable
 * wherever a Device is expected.
 */
package networking.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AndroidDevice(
    @SerialName("device_type")
    val deviceType: String,
    @SerialName("device_identifier")
    override val identifier: String,
    @SerialName("android_version")
    val version: String
) : Device()
