/*
 * Serializable request body with a polymorphic Device, the app version, a mutable id sent as
 * fact_id, and an integer order.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmMeasurementUploadRequest(
    @Polymorphic
    val device: Device,
    @SerialName("app_version")
    val appVersion: String,
    @SerialName("fact_id")
    var id: String,
    @SerialName(
        "mm_internal_order"
    )
    val order: Int,
    @SerialName(
        "picture_id"
    )
    val pictureId: String?
)
