/*
 * Models a sync run as idle, pending, running, done or failed, each carrying the uploadOnly flag,
 * and derives display values from the current state. errorMessage, statusMessage and progressStep
 * each branch on the state and, for Running, on its SyncStep2, returning a MessageKey paired with
 * optional numeric arguments or a step from 0 to 3. Because these are exhaustive when expressions
 * over SyncStep2, adding a step there means handling it in each getter here.
 */
package app.sync11

import app.core.MessageKey
import kotlin.math.min

sealed class SyncState2 {
    abstract val uploadOnly: Boolean

    data class Idle(override val uploadOnly: Boolean) : SyncState2()
    data class Pending(override val uploadOnly: Boolean) : SyncState2()
    data class Running(override val uploadOnly: Boolean, val step: SyncStep2) : SyncState2()
    data class Done(override val uploadOnly: Boolean) : SyncState2()
    /**
     * An empty failedTrialIds list is what statusMessage treats as a tenant failure, as opposed to
     * a count of failed trials.
     */
    data class Failed(
        override val uploadOnly: Boolean,
        val error: SyncError,
        val failedTrialIds: List<String>,
        val totalTrialsCount: Int,
    ) : SyncState2()

    /**
     * Detail line: Failed maps its error to a key with no arguments, Running describes the current
     * step, and Idle, Pending and Done have none.
     */
    val errorMessage: Pair<MessageKey, List<Int>?>?
        get() = when (this) {
            is Idle -> null
            is Pending -> null
            is Done -> null
            is Failed -> when (error) {
                is SyncError.AuthenticationError -> MessageKey.AUTHENTICATION_ERROR
                SyncError.AuthorizationError -> MessageKey.AUTHORIZATION_ERROR

                // Client, parsing, server, unknown and upload errors all share UNKNOWN_ERROR, so
                // the user cannot tell them apart.
                SyncError.ClientError -> MessageKey.UNKNOWN_ERROR
                SyncError.NetworkError -> MessageKey.NETWORK_ERROR
                is SyncError.ParsingError -> MessageKey.UNKNOWN_ERROR
                SyncError.PermissionError -> MessageKey.PERMISSION_ERROR
                SyncError.ServerError -> MessageKey.UNKNOWN_ERROR
                SyncError.TenantExpiredError -> MessageKey.TENANT_EXPIRED_ERROR

                is SyncError.UnknownError -> MessageKey.UNKNOWN_ERROR
                is SyncError.UploadError -> MessageKey.UNKNOWN_ERROR
                SyncError.VersionOutdatedError -> MessageKey.OUTDATED_VERSION_ERROR
            }.let { it to null }

            is Running -> when (val step = step) {
                is SyncStep2.GettingTenantData -> MessageKey.GATHERING_DATA_FOR_SYNC to null
                SyncStep2.GettingTenantResponse -> MessageKey.MAKING_REQUEST_TO_SERVER to null
                SyncStep2.SavingTenantResponse -> MessageKey.SAVING_SERVER_RESPONSE to null

                is SyncStep2.GettingTrialData -> MessageKey.GATHERING_DATA_FOR_SYNC to null
                is SyncStep2.GettingTrialResponse -> MessageKey.MAKING_REQUEST_TO_SERVER to null
                is SyncStep2.SavingTrialResponse -> MessageKey.SAVING_SERVER_RESPONSE to null

                is SyncStep2.UploadingFiles -> MessageKey.UPLOADING_FILES to listOf(
                    min(step.uploaded + 1, step.total),
                    step.total,
                )

                // Above, the file counter names the file in progress, so uploaded 2 of 5 gives [3,
                // 5], and min caps a finished run at [5, 5] rather than [6, 5]. The database
                // upload has no detail line, so the whole pair is null rather than a key with null
                // arguments.
                SyncStep2.UploadingDatabase -> null
            }
        }

    /**
     * Coarse progress from 0 to 3: gathering data and the database upload are 1, awaiting a
     * response is 2, saving or uploading files is 3, and Done and Failed stay at 3.
     */
    val progressStep: Int
        get() = when (this) {
            is Idle -> 0
            is Pending -> 0
            is Running -> when (step) {
                is SyncStep2.GettingTenantData -> 1
                is SyncStep2.GettingTrialData -> 1
                SyncStep2.UploadingDatabase -> 1

                is SyncStep2.GettingTenantResponse -> 2
                is SyncStep2.GettingTrialResponse -> 2

                is SyncStep2.SavingTenantResponse -> 3
                is SyncStep2.SavingTrialResponse -> 3
                is SyncStep2.UploadingFiles -> 3
            }

            is Done -> 3
            is Failed -> 3
        }

    /**
     * Headline status, separate from errorMessage; the trial steps report a 1-based position
     * capped at the total, so synced 0 of 4 gives [1, 4].
     */
    val statusMessage: Pair<MessageKey, List<Int>?>?
        get() = when (this) {
            is Idle -> null
            is Pending -> MessageKey.WAITING_FOR_BACKGROUND_SYNC to null
            is Done -> MessageKey.SYNC_FINISHED to null
            is Failed -> if (failedTrialIds.isEmpty()) {
                MessageKey.FAILED_TENANT_SYNC to null
            } else {
                // Arguments are the number of failed trials and the total, so 2 failed out of 7
                // gives [2, 7].
                MessageKey.FAILED_TRIAL_FROM_TRIALS to listOf(failedTrialIds.size, totalTrialsCount)
            }

            is Running -> when (val step = step) {
                is SyncStep2.GettingTenantData -> MessageKey.SYNCING_TENANT_DATA to null
                // All three tenant steps share one headline without arguments, and only
                // errorMessage tells them apart.
                SyncStep2.GettingTenantResponse -> MessageKey.SYNCING_TENANT_DATA to null
                SyncStep2.SavingTenantResponse -> MessageKey.SYNCING_TENANT_DATA to null

                SyncStep2.UploadingDatabase -> MessageKey.UPLOADING_DATABASE to null

                is SyncStep2.GettingTrialData -> MessageKey.SYNCING_TRIAL_FROM_TRIALS to listOf(
                    min(step.synced + 1, step.total),
                    step.total,
                )

                is SyncStep2.GettingTrialResponse -> MessageKey.SYNCING_TRIAL_FROM_TRIALS to listOf(
                    min(step.synced + 1, step.total),
                    step.total,
                )

                is SyncStep2.SavingTrialResponse -> MessageKey.SYNCING_TRIAL_FROM_TRIALS to listOf(
                    min(step.synced + 1, step.total),
                    step.total,
                )

                is SyncStep2.UploadingFiles -> MessageKey.SYNCING_TRIAL_DATA to null
            }
        }

    val isFailed: Boolean
        get() = this is Failed

    /**
     * Pending counts as active along with Running, while Idle, Done and Failed do not.
     */
    val isActive: Boolean
        get() = this is Running || this is Pending
}
