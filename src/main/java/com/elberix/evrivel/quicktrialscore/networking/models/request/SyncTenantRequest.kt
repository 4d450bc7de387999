/*
 * Bundles a polymorphically serialized device, a list of feedback models and the
 * `shouldUploadOnly` flag (written as upload_only) into one serializable JSON body.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncTenantRequest(
    @Polymorphic val device: Device,
    val feedbacks: List<FeedbackAPIModel>,
    @SerialName("upload_only") val shouldUploadOnly: Boolean
)
