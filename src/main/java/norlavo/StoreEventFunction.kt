/*
 * Adapts MaskedWebViewManager.storeEvent into a function value that takes a MutationEvent.
 */
package norlavo

internal class StoreEventFunction(
    private val receiver: MaskedWebViewManager
) : (MutationEvent) -> Unit {
    override fun invoke(event: MutationEvent) {
        receiver.storeEvent(event)
    }
}
