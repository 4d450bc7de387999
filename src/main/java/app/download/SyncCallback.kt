package app.download

/**
 * The stored "files need download" flag that FileSyncer reads and writes (written from its
 * caller; AppStateManager implements it over the app-state row). onRun passes the flag to
 * onFinish; notifyDone stores the value and passes null or the failure to onFinish.
 */
interface SyncCallback {
    fun onRun(onFinish: (Boolean) -> Unit)

    fun notifyDone(needsFileDownload: Boolean, onFinish: (Exception?) -> Unit)
}
