/*
 * Decodes an app update check into a status string and a nullable grace period end date, kept as
 * raw text.
 */
package networking.models.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateResponse(
    @SerialName("status")
    val status: String,
    @SerialName("grace_period_end_date")
    val gracePeriodEndDate: String?,
)
