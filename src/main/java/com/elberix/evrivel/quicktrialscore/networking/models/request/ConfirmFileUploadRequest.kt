/*
 * Serializable request body carrying a polymorphic Device, the app version and a mutable id sent
 * under the key extra_id.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmFileUploadRequest(
    @Polymorphic
    val device: Device,
    @SerialName("app_version")
    val appVersion: String,
    @SerialName(
        "extra_id"
    )
    var id: String
)
