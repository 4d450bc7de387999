/*
 * Holds a decoded upload reply, mapping the JSON keys upload_url and upload_headers to url and
 * headers.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadURLResponse(
    @SerialName("upload_url")
    val url: String,
    @SerialName("upload_headers")
    val headers: List<String>
)
