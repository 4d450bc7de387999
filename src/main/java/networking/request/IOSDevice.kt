package networking.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The identifier declared by Device is serialized under the name device_identifier.
 */
@Serializable
data class IOSDevice(
    @SerialName("device_type") val deviceType: String,
    @SerialName("device_identifier") override val identifier: String,
    @SerialName("ios_version") val version: String,
) : Device()
