package com.belvania.fieldtrials.sync.mark

/**
 * Marks database records for sync and after successful sync.
 */
interface SyncMarkHandler {
    /**
     * Marks all records that need to be synced with remote.
     */
    fun markRecordsToSync()

    /**
     * Marks all synced records after successful sync.
     */
    fun markRecordsSynced()
}
