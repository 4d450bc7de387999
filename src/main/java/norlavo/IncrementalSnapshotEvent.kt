/*
 * An Event fixed to the incremental-snapshot type, carrying mutation data with its timestamp and
 * session id.
 */
package norlavo

@SuppressWarnings("UnusedPrivateMember")
internal class IncrementalSnapshotEvent(
    mutationData: MutationData,
    timestamp: Long,
    sessionId: Long,
) : Event(
        type = EventType.IncrementalSnapshot.value,
        timestamp = timestamp,
        data = mutationData,
        sessionId = sessionId,
    )
