/*
 * Request body confirming that file uploads have finished, carrying the device, the app version
 * and the number of uploaded files.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmFileUploadFinishedRequest(
    @Polymorphic val device: Device,
    @SerialName("app_version") val appVersion: String,
    @SerialName("uploaded_files_number") val numberOfUploadedFiles: Int
)
