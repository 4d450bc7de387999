/*
 * Forwards a batch of enriched events to a_2's background-queue storage.
 */
package norlavo

import com.amplitude.android.norlavo.a_2

internal class StoreEventsFunction(private val scope: a_2) : (List<EnrichedEvent>) -> Unit {
    override fun invoke(payload: List<EnrichedEvent>) =
        scope.storeEventsForSessionInBackgroundQueue(payload)
}
