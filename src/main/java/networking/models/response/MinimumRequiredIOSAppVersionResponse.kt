/*
 * Reads the minimum required iOS app version from the nullable JSON field "ios".
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MinimumRequiredIOSAppVersionResponse(
    @SerialName("ios") override val version: Int?
) : MinimumRequiredAppVersionResponse()
