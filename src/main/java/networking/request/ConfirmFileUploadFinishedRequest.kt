/*
 * Request body reporting how many files were uploaded, sent alongside the device and app version.
 */
package networking.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmFileUploadFinishedRequest(
    @SerialName("device")
    val device: Device,
    @SerialName("app_version")
    val appVersion: String,
    @SerialName("uploaded_files_number")
    val numberOfUploadedFiles: Int
)
