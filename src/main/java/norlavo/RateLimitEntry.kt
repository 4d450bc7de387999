/*
 * Rate limit record for one key, with a timestamp and a count that starts at one.
 */
package norlavo

internal class RateLimitEntry(val key: String) {
    var timestamp: Long = 0
    var count: Int = 1
}
