/*
 * Creates three dispatchers, each backed by its own single-thread executor, and launches storage
 * work as coroutines of the given a_2 scope on the storage dispatcher.
 */
package norlavo

import com.amplitude.android.norlavo.a_2
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

internal class ReplayLauncher(
    private val scope: a_2,
) {
    val networkIODispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    val storageIODispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val retryDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Blocks share one storage thread, so they never run in parallel, though they can interleave
     * when they suspend.
     */
    fun launchInStorageScope(blockToExecute: suspend CoroutineScope.() -> Unit) {
        scope.launch(
            context = storageIODispatcher,
        ) {
            blockToExecute()
        }
    }
}
