/*
 * Adapts storeEvent to a one-argument callback for untyped event values.
 */
package norlavo

class StoreEventFunction2(
    private val receiver: WebMessageChannelManager,
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        // The cast throws for any argument that is not a non-null RREvent.
        receiver.storeEvent(p1 as RREvent)
    }
}
