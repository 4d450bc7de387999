/*
 * Supplies a fixed log text as a () -> String, so a caller can defer producing it until it invokes
 * it.
 */
package norlavo

internal object FullSnapshotMessage : () -> String {
    override fun invoke(): String {
        return "Processing a full snapshot."
    }
}
