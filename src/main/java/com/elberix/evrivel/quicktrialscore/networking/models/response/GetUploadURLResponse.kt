/*
 * Maps the keys upload_url and upload_headers onto url and headers; neither has a default, so both
 * keys are required.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetUploadURLResponse(
    @SerialName("upload_url")
    val url: String,
    @SerialName("upload_headers")
    val headers: List<String>
)
