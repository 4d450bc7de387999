/*
 * Coroutine block that passes the given WebView to the session's initializeWebView, so it can be
 * handed to launch.
 */
package norlavo

import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope

internal class WebViewRecordingCoroutine(
    val recorder: WebViewRecordingSession,
    val webView: WebView
) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope) {
        recorder.initializeWebView(webView)
    }
}
