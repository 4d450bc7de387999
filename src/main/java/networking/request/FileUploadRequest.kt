/*
 * Serializable upload metadata: app version, device, content type and an identifier sent under the
 * key extra_id.
 */
package networking.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FileUploadRequest(
    @SerialName("app_version")
    val appVersion: String,
    val device: Device,
    @SerialName("extra_id")
    val id: String,
    @SerialName("content_type")
    val contentType: String
)
