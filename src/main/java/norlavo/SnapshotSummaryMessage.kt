/*
 * Formats a summary line on demand from a RateLimitEntry's key, timestamp and count plus the
 * elapsed milliseconds.
 */
package norlavo

internal class SnapshotSummaryMessage(
    private val stats: RateLimitEntry,
    private val elapsedMs: Long,
) : () -> String {
    override fun invoke() = "===== ${stats.key} - ${stats.timestamp}ms - ${elapsedMs}ms - 0ms - ${stats.count} snapshots"
}
