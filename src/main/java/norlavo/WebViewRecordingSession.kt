/*
 * Records a WebView page by injecting a script and opening a web message channel to the page.
 * start cancels earlier work, resets the event mapper's clock and snapshot flag, and launches the
 * start coroutine. initializeWebView checks the page URL and injects the script once per URL. When
 * ports are missing, it creates a channel, installs callbacks and posts a handshake that carries
 * the remote port to the page's origin. lastUrl, isScriptInjected and the manager's ports persist
 * between calls, so repeated calls on the same page skip steps already done.
 */
package norlavo

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class WebViewRecordingSession(
    maxEvents: Int,
    val injectScript: String,
    sessionToken: String,
    onEvent: ((MutationEvent) -> Unit)?,
    log: DelegatingLogger?,
    val webMessageManager: WebMessageManager,
    mainDispatcher: MainCoroutineDispatcher,
    workerDispatcher: CoroutineDispatcher
) : RecordingSessionBase(
    maxEvents,
    onEvent,
    log,
    mainDispatcher,
    workerDispatcher
) {

    // URL of the page the recording script was last checked against
    var lastUrl: String? = null
    /**
     * True only after the script evaluates to the string true; cleared on every URL change so the
     * new page gets the script again.
     */
    var isScriptInjected = false

    /**
     * Handshake text sent along with the remote port, built once from the session token.
     */
    val handshakeMessage = "activate_recording_channel:$sessionToken"
    val mutex = Mutex()

    override fun start() {
        // Cancels running children such as an earlier initialization; the SupervisorJob stays
        // active, so the launch below still works.
        coroutineContext.cancelChildren()
        // Restarts the mapper's timing and full-snapshot state for the new recording; the same
        // reset happens again when a channel is set up.
        eventProcessor.startTime = System.currentTimeMillis()
        eventProcessor.timeOffset = 0L
        eventProcessor.fullSnapshotSeen = false
        sessionCallback?.debugLazy(WebViewClearLog(this))
        launch(block = StartRecordingCoroutine(this))
    }

    override val name: String
        get() = "Webview"

    /**
     * Suspends while it awaits JavaScript and checks for cancellation between steps; any early
     * return leaves the page unrecorded until a later call.
     */
    suspend fun initializeWebView(webView: WebView) {
        // Both channel creation and message posting must be supported; otherwise nothing is
        // changed, not even JavaScript settings.
        if (!(WebViewFeature.isFeatureSupported(
                "CREATE_WEB_MESSAGE_CHANNEL"
            ) && WebViewFeature.isFeatureSupported(
                "POST_WEB_MESSAGE"
            ))
        ) {
            return
        }
        // The location query and the injected script both need JavaScript, so it is turned on if
        // it is off.
        if (!webView.settings.javaScriptEnabled) {
            webView.settings.javaScriptEnabled = true
        }
        // Holds the full URL, not only a hostname; it is compared with lastUrl and later reduced
        // to scheme and authority for the post target.
        val webViewHostname = webView.url
        // Null, empty, blank or about:blank URLs return early, and a later call can retry.
        if (webViewHostname.isNullOrEmpty()
            || webViewHostname.isBlank()
            || webViewHostname == "about:blank"
        ) {
            return
        }
        // Throws if cancelled, for example by start, before any session state changes.
        currentCoroutineContext().ensureActive()
        // On a URL change the old channel is dropped: the local port is closed, and both ports and
        // the callback are cleared so a new channel is built below.
        if (webViewHostname != lastUrl) {
            isScriptInjected = false
            with(webMessageManager) {
                localPort?.close()
                localPort = null
                remotePort = null
                callback = null
            }
            // Asks the page for its own location; a null result ends the call without setting
            // lastUrl.
            val webViewUrl = awaitJavascript(webView, "window.location.href") ?: return
            val sanitizedUrl = if (webViewUrl.isEmpty() || webViewUrl.equals("about:blank", true)) {
                null
            } else {
                webViewUrl.removeSurrounding("\"")
            }

            // Continues only if the page's own location equals the WebView URL; otherwise lastUrl
            // is left unchanged so the next call checks again.
            if (sanitizedUrl == null || sanitizedUrl != webViewHostname) {
                return
            }
            lastUrl = sanitizedUrl
        }

        currentCoroutineContext().ensureActive()
        // The script counts as installed only when it returns exactly the string true; any other
        // result leads to another injection on the next call.
        if (webViewHostname == lastUrl && !isScriptInjected) {
            val result = awaitJavascript(webView, injectScript)
            isScriptInjected = "true" == result
        }

        currentCoroutineContext().ensureActive()
        // Continues only with a confirmed URL and a successfully injected script.
        if (webViewHostname != lastUrl || !isScriptInjected) {
            return
        }

        // Channel setup runs only while a port is missing, so repeated calls on a connected page
        // stop here.
        if (webMessageManager.localPort == null || webMessageManager.remotePort == null) {
            if (WebViewFeature.isFeatureSupported("CREATE_WEB_MESSAGE_CHANNEL") && WebViewFeature.isFeatureSupported("POST_WEB_MESSAGE")) {
                if (webMessageManager.localPort == null || webMessageManager.remotePort == null) {
                    try {
                        // Index 0 stays in the app as the local port and index 1 is sent to the
                        // page; if creation throws, the ports stay null and no handshake is posted
                        // below.
                        val webViewPorts = WebViewCompat.createWebMessageChannel(webView)
                        webMessageManager.localPort = webViewPorts[0]
                        webMessageManager.remotePort = webViewPorts[1]
                    } catch (e: Exception) {
                    }
                }
            }
            // Installs the message callback and restarts the mapper's clock so event times count
            // from this connection.
            webMessageManager.callback = HttpClientCall(this)
            eventProcessor.startTime = System.currentTimeMillis()
            eventProcessor.timeOffset = 0L
            eventProcessor.fullSnapshotSeen = false

            // Both ports must exist: the local port gets a close handler, and the remote port is
            // transferred with the handshake.
            webMessageManager.localPort?.let { port ->
                webMessageManager.remotePort?.let { webMessagePort ->
                    port.setWebMessageCallback(PortCloseHandler(webMessageManager))
                    val wMessage = WebMessageCompat(
                        handshakeMessage,
                        arrayOf(webMessagePort)
                    )
                    val uri: Uri = try {
                        val uri = Uri.parse(webViewHostname)
                        Uri.Builder().scheme(uri.scheme ?: "https")
                            .authority(uri.authority ?: "").build()
                    } catch (e: Exception) {
                        Uri.parse("*")
                    }
                    // The page receives the port only if its origin matches the target origin
                    // built above.
                    WebViewCompat.postWebMessage(webView, wMessage, uri)
                }
            }
        }
    }
}
