/*
 * Holds one shared cancel flag for sync: cancel sets it, reset clears it, and isCancelled reads
 * it, logging each read that finds it set.
 */
package com.belvania.fieldtrials.sync

import com.belvania.fieldtrials.sync.infrastructure.CancellationChecker
import com.belvania.fieldtrials.utils.LogUtils

class SyncCancellationChecker private constructor() : CancellationChecker {
    override val isCancelled: Boolean
        get() = run {
            if (cancelled) {
                LogUtils.i(TAG, "Sync cancelled")
            }
            cancelled
        }

    override fun cancel() { cancelled = true }

    override fun reset() { cancelled = false }

    /**
     * Volatile so a flag set on one thread is seen by sync work running on other threads.
     */
    @Volatile private var cancelled = false

    companion object {
        private const val TAG = "sync cancellation checker"

        val instance = SyncCancellationChecker()
    }
}
