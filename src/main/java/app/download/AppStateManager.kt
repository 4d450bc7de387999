/*
 * Adapts SyncCallback calls to ConfigWriter, each one running in a coroutine launched on a scope
 * built from the given dispatcher. onRun reports isEnabled through onFinish, or false when reading
 * throws. notifyDone stores its flag with setActive and then reports null on success or the caught
 * exception.
 */
package app.download

import app.inappmessaging.storage.ConfigWriter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppStateManager(
    private val appStateStore: ConfigWriter,
    private val dispatcher: CoroutineDispatcher
): SyncCallback {
    private val scope = CoroutineScope(dispatcher)

    private suspend fun readAppState() =
        withContext(dispatcher) {
            appStateStore.isEnabled()
        }

    private suspend fun writeAppState(needsFileDownload: Boolean) {
        withContext(dispatcher) {
            appStateStore.setActive(needsFileDownload)
        }
    }

    override fun onRun(onFinish: (Boolean) -> Unit) {
        scope.launch {
            try {
                // onFinish is invoked on the dispatcher's thread, not switched to the main thread.
                onFinish(readAppState())
            } catch (_: Exception) {
                onFinish(false)
            }
        }
    }

    override fun notifyDone(needsFileDownload: Boolean, onFinish: (Exception?) -> Unit) {
        scope.launch {
            try {
                writeAppState(needsFileDownload)
                onFinish(null)
            } catch (e: Exception) {
                onFinish(e)
            }
        }
    }
}
