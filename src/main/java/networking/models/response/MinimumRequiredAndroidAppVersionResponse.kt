/*
 * Reads the minimum required Android app version from the JSON field "android", which may be null.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MinimumRequiredAndroidAppVersionResponse(
    @SerialName("android") override val version: Int?
) : MinimumRequiredAppVersionResponse()
