/*
 * Holds one measurement upload as a JSON body; kotlinx.serialization writes each property under
 * its @SerialName key, so `id` goes out as fact_id and `order` as mm_internal_order.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `device` is serialized polymorphically, so its concrete subtype must be registered with the Json
 * serializers module; `pictureId` may be null.
 */
@Serializable
data class MeasurementUploadRequest(
    @SerialName("app_version") val appVersion: String,
    @Polymorphic val device: Device,
    @SerialName("fact_id") val id: String,
    @SerialName("mm_internal_order") val order: Int,
    @SerialName("content_type") val contentType: String,
    @SerialName("picture_id") val pictureId: String?
)
