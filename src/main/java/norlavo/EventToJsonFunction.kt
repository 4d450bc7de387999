/*
 * Wraps the handler's eventToJson as a Function1 and passes each RREvent straight to it.
 */
package norlavo

import com.amplitude.android.norlavo.a_2

internal class EventToJsonFunction(
    private val handler: a_2,
) : Function1<RREvent, String> {
    override fun invoke(event: RREvent): String {
        return handler.eventToJson(event)
    }
}
