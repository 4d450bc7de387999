/*
 * Stores the download-enabled flag through setEnabled in a coroutine launched on the given
 * dispatcher, and reports the result to a callback.
 */
package app.download

import app.inappmessaging.storage.ConfigWriter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadStateManager(
    private val appStateStore: ConfigWriter,
    private val dispatcher: CoroutineDispatcher
): DownloadStateSource {
    private val scope = CoroutineScope(dispatcher)

    private suspend fun updateDownloadStateSuspend(enabled: Boolean) {
        withContext(dispatcher) {
            appStateStore.setEnabled(enabled)
        }
    }

    override fun setDownloadState(enabled: Boolean, onFinish: (Exception?) -> Unit) {
        scope.launch {
            try {
                updateDownloadStateSuspend(enabled)
                // Success is reported on the main thread, but the catch below calls onFinish on
                // the dispatcher's thread, including when onFinish(null) itself throws.
                withContext(Dispatchers.Main) {
                    onFinish(null)
                }
            } catch (e: Exception) {
                onFinish(e)
            }
        }
    }
}
