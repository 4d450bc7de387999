/*
 * Singleton lazy log supplier that returns a fixed incremental-snapshot message.
 */
package norlavo

object IncrementalSnapshotLog : () -> Any {
    override fun invoke(): Any {
        return "Processing an incremental snapshot."
    }
}
