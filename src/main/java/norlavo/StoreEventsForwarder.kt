/*
 * Forwards each batch of events to the a_2 session, which stores them in its background queue.
 */
package norlavo

import com.amplitude.android.norlavo.a_2

internal class StoreEventsForwarder(
    private val session: a_2,
) : (List<Event>) -> Unit {
    override fun invoke(events: List<Event>) {
        session.storeEventsForSessionInBackgroundQueue(events = events)
    }
}
