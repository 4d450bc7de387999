package selective

/**
 * Starts the selective (v2) sync from outside the sync screen, for the alarm receiver
 * (com.belvania.fieldtrials.sync.SyncAlarmReceiver): returns at once, the sync runs in the
 * background. fullSync false only uploads, uploadDatabase also sends the database, as in
 * app.sync7.SyncController. Only the member the receiver calls.
 */
fun interface SelectiveSyncController {
    fun startSync(fullSync: Boolean, uploadDatabase: Boolean)
}
