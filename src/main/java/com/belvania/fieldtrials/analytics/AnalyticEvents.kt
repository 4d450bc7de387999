/*
 * Defines the closed set of analytics events the app sends. Each subclass fixes or receives an
 * event name and writes an event_type tag, plus screen and element keys for navigation and taps,
 * into one shared parameter map. Callers build an event, may add entries with appendParam, and
 * hand it to an EvriVelAnalyticsInterface, which reads only eventName and parameters. Events
 * compare by subclass, name and map contents.
 */
package com.belvania.fieldtrials.analytics

/**
 * parameters is the very map handed in by the subclass or caller, not a copy, so the init blocks
 * and appendParam also change a map passed to a constructor.
 */
sealed class AnalyticEvents(val eventName: String, val parameters: MutableMap<String, Any?> = mutableMapOf()) {
    companion object {
        private const val screenOpenedEventName = "screen_opened"
        private const val tapEventName = "tap_event"

        private const val eventTypeKey = "event_type"
        private const val screenNameKey = "screen_name"
        private const val elementNameKey = "element_name"
    }

    /*
    Navigation Events
    */
    class ScreenOpened(screenName: ScreenName) :
        AnalyticEvents(screenOpenedEventName, mutableMapOf(eventTypeKey to EventType.NAVIGATION, screenNameKey to screenName))

    /*
    User Interaction Events
    */
    class TapEvent(screenName: ScreenName, elementName: String, parameters: MutableMap<String, Any?> = mutableMapOf()) :
        AnalyticEvents(tapEventName, parameters) {
        /**
         * Runs after the super call and overwrites any caller-supplied event_type, screen_name or
         * element_name; e.g. TapEvent(ScreenName.LOGIN, "submit") gives tap_event with
         * {event_type=USER_INTERACTION, screen_name=LOGIN, element_name=submit}.
         */
        init {
            parameters[eventTypeKey] = EventType.USER_INTERACTION
            parameters[screenNameKey] = screenName
            parameters[elementNameKey] = elementName
        }
    }

    /*
    User Message Events
    */
    class ShowStorageWarning(parameters: MutableMap<String, Any?>) :
        AnalyticEvents("low_storage_warning", parameters){
        init {
            parameters[eventTypeKey] = EventType.USER_MESSAGE
        }
    }

    class UserMessageEvent(eventName: String, parameters: MutableMap<String, Any?> = mutableMapOf()) :
        AnalyticEvents(eventName, parameters) {
        init {
            parameters[eventTypeKey] = EventType.USER_MESSAGE
        }
    }

    class TaskEvent @JvmOverloads constructor(eventName: String, parameters: MutableMap<String, Any?> = mutableMapOf()): AnalyticEvents(eventName, parameters) {
        init {
            parameters[eventTypeKey] = EventType.TASK
        }
    }

    /*
    User Lifecycle Events
    */
    class UserLifecycleEvent(eventName: String, parameters: MutableMap<String, Any?> = mutableMapOf()) :
        AnalyticEvents(eventName, parameters) {
        init {
            parameters[eventTypeKey] = EventType.USER_LIFECYCLE
        }
    }

    /*
    Errors Events
    */

    class GetStorageError(parameters: MutableMap<String, Any?>) : AnalyticEvents("get_storage_error", parameters) {
        init {
            parameters[eventTypeKey] = EventType.ERROR
        }
    }

    class ErrorEvent(eventName: String, parameters: MutableMap<String, Any?> = mutableMapOf()) :
        AnalyticEvents(eventName, parameters) {
        init {
            parameters[eventTypeKey] = EventType.ERROR
        }
    }

    /**
     * Adds or replaces one key in place; a later value for the same key wins.
     */
    fun appendParam(param: Pair<String, Any?>){
        parameters[param.first] = param.second
    }

    /**
     * Equal name and parameters still differ across subclasses, since javaClass is compared first;
     * maps compare by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AnalyticEvents

        if (eventName != other.eventName) return false
        if (parameters != other.parameters) return false

        return true
    }

    /**
     * The hash follows the mutable map, so appendParam on an event already in a hash set changes
     * its hash.
     */
    override fun hashCode(): Int {
        var result = eventName.hashCode()
        result = 31 * result + parameters.hashCode()
        return result
    }
}
