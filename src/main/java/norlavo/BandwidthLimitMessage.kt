/*
 * Lazily builds a log message with the throttler's byte limit and the bytes already sent today.
 */
package norlavo

internal class BandwidthLimitMessage(
    val throttler: BandwidthThrottler
) : () -> String {
    override fun invoke(): String {
        return "Bandwidth limit of ${throttler.limitBytes} bytes reached, already sent ${throttler.bytesSentToday} today"
    }
}
