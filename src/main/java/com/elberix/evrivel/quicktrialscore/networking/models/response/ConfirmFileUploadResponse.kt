/*
 * Models the JSON body confirming a file upload, reading its "saved" flag into isSaved.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmFileUploadResponse(
    @SerialName("saved")
    val isSaved: Boolean,
)
