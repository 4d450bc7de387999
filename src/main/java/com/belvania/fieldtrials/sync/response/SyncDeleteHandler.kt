package com.belvania.fieldtrials.sync.response

/**
 * Handles deletion of data from other trials.
 * This is performed after sync with sync back.
 */
interface SyncDeleteHandler {
    /**
     * Deletes all data from trials not in trialsToKeep.
     */
    fun delete(trialsToKeep: List<String>)
}
