/*
 * Serializable request with device and app version; the token list goes out under singular key
 * sync_back_token.
 */
package networking.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HasChangedTrialsRequest(
    val device: Device,
    @SerialName("app_version") val appVersion: String,
    @SerialName("sync_back_token") val tokens: List<SyncBackToken>
)
