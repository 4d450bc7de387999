/*
 * Defines a closed set of event kinds, each writing an event_type category into its parameter map,
 * so every event carries a category. Constructors that take a map write into the caller's map
 * itself rather than a copy. Because addParameter changes that same map later, it also changes
 * equality and hash.
 */
package analytics

sealed class AnalyticEvent private constructor(
    val name: String,
    val params: MutableMap<String, Any?>
) {
    /**
     * Replaces any existing value for the key. Since params feeds hashCode, changing an event
     * already held in a hashed collection changes its hash.
     */
    fun addParameter(param: Pair<String, Any?>){
        params.put(param.first, param.second)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so a TaskEvent never equals a LifecycleEvent with
        // identical name and params.
        if (javaClass != other?.javaClass) return false

        other as AnalyticEvent

        if (name != other.name) return false
        if (params != other.params) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + params.hashCode()
        return result
    }


    companion object {
        const val MAX_PARAMS = 8
    }


    class ErrorEvent(
        eventName: String,
        parameters: MutableMap<String, Any?>
    ) : AnalyticEvent(eventName, parameters.apply {
        /**
         * This event_type is put after the caller's entries, so it replaces any event_type the
         * caller passed.
         */
        put("event_type", EventCategory.ERROR)
    })

    class StorageErrorEvent(
        parameters: MutableMap<String, Any?>
    ) : AnalyticEvent("get_storage_error", parameters.apply {
        put("event_type", EventCategory.ERROR)
    })

    class ScreenEvent(
        screenName: ScreenName
    ) : AnalyticEvent("screen_opened",mutableMapOf(
        "event_type" to EventCategory.NAVIGATION,
        "screen_name" to screenName
    ))

    class LowStorageEvent(
        parameters: MutableMap<String, Any?>
    ) : AnalyticEvent("low_storage_warning", parameters.apply {
        put("event_type", EventCategory.USER_MESSAGE)
    })

    class TapEvent @JvmOverloads constructor(
        screenName: ScreenName,
        elementName: String,
        parameters: MutableMap<String, Any?> = mutableMapOf()
    ) : AnalyticEvent("tap_event",parameters.apply {
        // screen_name and element_name are written last, overriding same-named keys in the
        // supplied map.
        put("event_type", EventCategory.USER_INTERACTION)
        put("screen_name",screenName)
        put("element_name", elementName)
    })

    class TaskEvent @JvmOverloads constructor(
        eventName: String,
        parameters: MutableMap<String, Any?> = mutableMapOf()
    ) : AnalyticEvent(eventName,parameters.apply {
        put("event_type", EventCategory.TASK)
    })

    class LifecycleEvent(
        eventName: String,
        parameters: MutableMap<String, Any?> = mutableMapOf()
    ) : AnalyticEvent(eventName,parameters.apply {
        put("event_type", EventCategory.USER_LIFECYCLE)
    })

    class MessageEvent(
        eventName: String,
        parameters: MutableMap<String, Any?> = mutableMapOf()
    ) : AnalyticEvent(eventName,parameters.apply {
        put("event_type", EventCategory.USER_MESSAGE)
    })
}
