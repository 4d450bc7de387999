/*
 * Request body that sends an FCM token together with the device, which is serialized
 * polymorphically.
 */
package networking.request

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
data class FCMTokenRequest(
    @Polymorphic val device: Device,
    val token: String
)
