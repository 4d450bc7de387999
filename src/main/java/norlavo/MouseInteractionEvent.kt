package norlavo

// MouseInteraction event, sent as an incremental snapshot
internal class MouseInteractionEvent(
    mouseInteractionData: TouchMoveData,
    timestamp: Long,
    id: Long
) : RREvent(
    type = EventType.IncrementalSnapshot.value,
    timestamp = timestamp,
    data = mouseInteractionData,
    id = id
)
