/*
 * Contract for removing old data while keeping the listed trials.
 */
package com.belvania.fieldtrials.trial

interface TrialHandler {
    @Throws(Exception::class)
    fun deleteOldData(keepTrials: List<String>)
}
