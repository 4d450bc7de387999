/*
 * Abstract event store whose storeEvent wraps one event in a one-element list and passes it to the
 * storeEvents callback.
 */
package norlavo

import com.amplitude.android.norlavo.a_2
import java.util.LinkedHashMap
import kotlinx.coroutines.MainCoroutineDispatcher

abstract class BaseEventStore(
    val storeEvents: (List<Event>) -> Unit,
    val scope: a_2,
    val mainDispatcher: MainCoroutineDispatcher,
) {
    val eventsByKey = LinkedHashMap<Any, Any>()

    fun storeEvent(event: Event) {
        storeEvents.invoke(listOf(event))
    }
}
