package networking.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The v2 sync's tenant request (PATCH api/v2/tenants/{t}/) on the app's models: the device, the
 * feedbacks waiting to be sent and whether the sync only uploads.
 */
@Serializable
data class SyncTenantRequest(
    @Polymorphic val device: Device,
    val feedbacks: List<FeedbackAPIModel>,
    @SerialName("upload_only") val shouldUploadOnly: Boolean
)
