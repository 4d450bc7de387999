/*
 * An Event whose type is fixed to EventType.Plugin.value; timestamp, data and sessionId pass
 * through unchanged.
 */
package norlavo

internal class PluginEvent(
    timestamp: Long,
    data: PluginEventData,
    sessionId: Long,
) : Event(EventType.Plugin.value, timestamp, data, sessionId)
