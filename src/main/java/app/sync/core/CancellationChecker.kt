package app.sync.core

import app.messages.android.Logger

/**
 * Process-wide holder of the sync cancellation flag.
 */
class CancellationChecker private constructor() {

    /** Volatile so a change made on another thread is visible to readers
     * without extra synchronization. Starts false. */
    @Volatile
    private var cancelled: Boolean = false

    /**
     * Logs on every call while the flag is set, so a loop polling this method writes one entry per
     * check.
     */
    fun isCancelled(): Boolean {
        if (cancelled) {
            Logger.info("sync cancellation checker", "Sync cancelled")
        }
        return cancelled
    }

    companion object {
        private val INSTANCE = CancellationChecker()

        /**
         * The process-wide checker.
         */
        @JvmStatic
        fun getInstance(): CancellationChecker = INSTANCE
    }
}
