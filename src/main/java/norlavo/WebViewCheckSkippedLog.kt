/*
 * Fixed lazy log message used when a webview check is skipped because another one is still in
 * progress.
 */
package norlavo

internal object WebViewCheckSkippedLog : () -> String {
    override fun invoke(): String = "[Webview] Check skipped: another check is already in progress"
}
