package app.download

/**
 * The stored download switch (written from its implementation, DownloadStateManager, over the app-state row):
 * setDownloadState stores it and passes null or the failure to onFinish.
 */
interface DownloadStateSource {
    fun setDownloadState(enabled: Boolean, onFinish: (Exception?) -> Unit)
}
