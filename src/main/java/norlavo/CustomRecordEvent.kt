package norlavo

// helper that explicitly creates custom event
internal class CustomRecordEvent(
    timestamp: Long,
    sessionId: Long,
    data: RrCustomData,
) : MutationEvent(
        EventType.Custom.code(),
        timestamp,
        data,
        sessionId,
    )
