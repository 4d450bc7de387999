/*
 * Lists the steps a running sync reports; only UploadingFiles carries counts, which
 * SyncState.toProgress shows as a one-based position.
 */
package app.sync11

sealed class SyncStep {

    data object GettingData : SyncStep()

    data object GettingResponse : SyncStep()

    data object SavingData : SyncStep()

    data object UploadingDatabase : SyncStep()

    data class UploadingFiles(val uploaded: Int, val total: Int) : SyncStep()

}
