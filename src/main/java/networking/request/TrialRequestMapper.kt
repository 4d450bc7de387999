package networking.request

import app.models.SyncBackTokenModel

/**
 * Maps a stored trial's sync-back token (id, version and permission hash, as the trial store
 * lists them) onto the item HasChangedTrialsRequest sends for it.
 */
object TrialRequestMapper {
    fun toRequestItem(token: SyncBackTokenModel): SyncBackToken {
        return SyncBackToken(
            trialId = token.trialId,
            version = token.version,
            permissionHash = token.permissionHash,
        )
    }
}
