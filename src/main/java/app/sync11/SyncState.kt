/*
 * Models the sync lifecycle and turns each state into a message key plus optional number arguments
 * for display. Running wraps a SyncStep and Failed wraps a SyncError, and toProgress resolves both
 * with exhaustive `when` branches, so any new step or error variant needs a mapping here.
 */
package app.sync11

import app.core.MessageKey
import kotlin.math.min

sealed class SyncState {

    /**
     * Keeps the state that was current when the error happened next to the error itself, but
     * toProgress reads only the error.
     */
    data class Failed(val error: SyncError, val lastRunningState: SyncState) : SyncState()

    data object Idle : SyncState()

    data object Pending : SyncState()

    data object Done : SyncState()

    data class Running(val step: SyncStep) : SyncState()


    fun toProgress(): Pair<MessageKey, List<Int>?> {
        return when (this) {
            Idle -> MessageKey.SYNC_IN_PROGRESS to null
            Pending -> MessageKey.WAITING_FOR_BACKGROUND_SYNC to null
            Done -> MessageKey.SYNC_FINISHED to null
            is Running -> {
                // UploadingFiles is the only case with arguments: the current file as a one-based
                // index capped at total, then total; for example, uploaded 2 of 5 gives [3, 5],
                // and 5 of 5 gives [5, 5] rather than [6, 5].
                when (this.step) {
                    SyncStep.GettingData -> MessageKey.GATHERING_DATA_FOR_SYNC to null
                    SyncStep.GettingResponse -> MessageKey.MAKING_REQUEST_TO_SERVER to null
                    SyncStep.SavingData -> MessageKey.SAVING_SERVER_RESPONSE to null
                    SyncStep.UploadingDatabase -> MessageKey.UPLOADING_DATABASE to null
                    is SyncStep.UploadingFiles -> MessageKey.UPLOADING_FILES to listOf(
                        min(this.step.uploaded + 1, this.step.total),
                        this.step.total,
                    )
                }
            }
            is Failed -> {
                // ClientError, ParsingError, ServerError, UnknownError and UploadError all show
                // the same UNKNOWN_ERROR key, so any cause they hold is not surfaced here.
                when (this.error) {
                    SyncError.AuthenticationError -> MessageKey.AUTHENTICATION_ERROR to null
                    SyncError.AuthorizationError -> MessageKey.AUTHORIZATION_ERROR to null
                    SyncError.ClientError -> MessageKey.UNKNOWN_ERROR to null
                    SyncError.NetworkError -> MessageKey.NETWORK_ERROR to null
                    is SyncError.ParsingError -> MessageKey.UNKNOWN_ERROR to null
                    SyncError.PermissionError -> MessageKey.PERMISSION_ERROR to null
                    SyncError.ServerError -> MessageKey.UNKNOWN_ERROR to null
                    is SyncError.UnknownError -> MessageKey.UNKNOWN_ERROR to null
                    is SyncError.UploadError -> MessageKey.UNKNOWN_ERROR to null
                    SyncError.VersionOutdatedError -> MessageKey.OUTDATED_VERSION_ERROR to null
                    SyncError.TenantExpiredError -> MessageKey.TENANT_EXPIRED_ERROR to null
                }
            }
        }
    }

    fun isFailed(): Boolean {
        return this is Failed
    }

    /**
     * Only Running and Pending count as busy; Idle, Done and Failed do not.
     */
    fun isBusy(): Boolean {
        return this is Running || Pending == this
    }

}
