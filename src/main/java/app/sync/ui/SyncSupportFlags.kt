package app.sync.ui

/**
 * Whether a support request (database upload) was already sent for the current sync problem.
 */
interface SyncSupportFlags {
    fun isSyncSupported(): Boolean

    fun setSyncSupported(value: Boolean)
}
