/*
 * Lists the stages a running sync reports through SyncState2.Running: three tenant stages, three
 * trial stages with synced and total counters, a database upload, and a file upload counting
 * uploaded files against the total.
 */
package app.sync11

sealed class SyncStep2 {
    data object GettingTenantData : SyncStep2()
    data object GettingTenantResponse : SyncStep2()
    data object SavingTenantResponse : SyncStep2()

    data class GettingTrialData(val synced: Int, val total: Int) : SyncStep2()
    data class GettingTrialResponse(val synced: Int, val total: Int) : SyncStep2()
    data class SavingTrialResponse(val synced: Int, val total: Int) : SyncStep2()

    data object UploadingDatabase : SyncStep2()

    data class UploadingFiles(val uploaded: Int, val total: Int) : SyncStep2()
}
