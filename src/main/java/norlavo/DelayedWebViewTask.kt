/*
 * Runs one WebView extraction under the recorder's mutex, capped at 500 ms. Failures are logged,
 * and the run is skipped if another run already holds the lock.
 */
package norlavo

import android.webkit.WebView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeout

internal class DelayedWebViewTask(private val recorder: WebViewRecordingSession, private val webView: WebView) {
    suspend fun run() {
        // Only one extraction runs at a time; skip when the lock is already held.
        if (recorder.mutex.tryLock()) {
            try {
                withTimeout(500L) {
                    WebViewRecordingCoroutine(recorder, webView).invoke()
                }
            } catch (e: Exception) {
                // withTimeout signals expiry with TimeoutCancellationException, which is a
                // CancellationException, so a timeout is rethrown here rather than logged.
                if (e is CancellationException) {
                    throw e
                }
                recorder.logger?.logErrorWithThrowable(e, WebViewTaskError(e))
            } finally {
                // Runs on every exit path, so a failed, timed-out or cancelled extraction never
                // leaves the mutex held.
                recorder.mutex.unlock()
            }
        } else {
            recorder.logger?.infoLazy(WebViewCheckSkippedLog)
        }
    }
}
