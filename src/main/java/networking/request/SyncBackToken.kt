package networking.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One trial's sync-back token as sent in HasChangedTrialsRequest: the trial id with the version
 * and permission hash the device last received for it (both null when none was received).
 */
@Serializable
data class SyncBackToken(
    @SerialName("trial_id") val trialId: Int,
    @SerialName("version") val version: String?,
    @SerialName("permission_hash") val permissionHash: String?,
)
