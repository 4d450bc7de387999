/*
 * Stops the session under startMutex, acting only while isStarted is true. It calls d(), schedules
 * both store clears on their main dispatchers, flushes, then resets the flag, so repeated calls
 * after a stop do nothing.
 */
package norlavo

import com.amplitude.android.norlavo.a_2
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal class StopSessionTask(private val manager: a_2) {
    suspend fun run() {
        manager.startMutex.withLock {
            if (manager.isStarted.get()) {
                manager.norlaVoLogger.delegate?.debug("stopping...")

                manager.d()

                // launch does not wait, so these clears may still be pending when flush() and the
                // flag reset run.
                manager.webViewManager.scope.launch(manager.webViewManager.mainDispatcher) {
                    manager.webViewManager.clearStore()
                }
                manager.flutterViewManager.scope.launch(manager.flutterViewManager.mainDispatcher) {
                    manager.flutterViewManager.clearStore()
                }
                manager.flush()

                // The flag is reset last and inside the lock, so any other holder of startMutex
                // sees started until teardown has been issued.
                manager.isStarted.set(false)
            }
        }
    }
}
