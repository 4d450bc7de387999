/*
 * Serializable upload request body; @SerialName writes appVersion, id and contentType under
 * snake_case keys, with id becoming extra_id.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FileUploadRequest(
    @SerialName("app_version")
    val appVersion: String,
    @Polymorphic
    val device: Device,
    @SerialName("extra_id")
    val id: String,
    @SerialName("content_type")
    val contentType: String)
