/*
 * Lazy log supplier that names the URL of the WebView session being cleared.
 */
package norlavo

class WebViewClearLog(private val webViewData: WebViewRecordingSession) : () -> String {
    override fun invoke(): String = "[Webview] Clearing WebViewData for URL: ${webViewData.url}"
}
