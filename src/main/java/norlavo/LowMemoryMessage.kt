/*
 * Supplies a fixed log text for the low-memory shutdown of session replay, built only on
 * invocation.
 */
package norlavo

internal object LowMemoryMessage : () -> String {
    override fun invoke() = "In low memory state, clearing cache and stopping session replay"
}
