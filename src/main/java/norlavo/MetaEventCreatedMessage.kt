/*
 * When invoked, returns a log message with the meta event serialized by the replay's Gson
 * instance.
 */
package norlavo

import com.amplitude.android.norlavo.a_2

class MetaEventCreatedMessage(
    private val replay: a_2,
    private val metaEvent: MetaEvent,
) : Function0<String> {
    override fun invoke(): String {
        return "Created meta event ${replay.gson.toJson(metaEvent)}"
    }
}
