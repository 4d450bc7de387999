/*
 * Holds the upload state shared by session replay senders: counters for attempts, failures and
 * last upload time, a sequence starting at 1, flags that FlushCoroutine reads, and two channels
 * with unbounded buffers. Creating an instance registers a JVM shutdown hook bound to it. The
 * companion's processResponse settles one upload result. A 200 runs UploadBlock on the storage IO
 * dispatcher and waits for it before recording the time and clearing failures. Any other status
 * keeps the data and counts a failure.
 */
package norlavo

import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Base uploader for session replay data; see [NorlaVoSender].
 */
internal abstract class BaseUploader(
    val storage: SessionStorage,
    val norlaVoDispatchers: ReplayLauncher,
    val logger: DelegatingLogger,
    val uploadConfig: BandwidthThrottler?,
) {
    var pendingData: List<NodeData> = emptyList()
    val attempts = AtomicInteger(0)
    val lastUploadTime = AtomicLong(0L)
    val failureCount = AtomicInteger(0)
    val sequence = AtomicInteger(1)
    var active: Boolean = false
    /**
     * FlushCoroutine sets this while its delayed flush is pending, so a second call returns early
     * instead of queuing another flush.
     */
    var flushScheduled: Boolean = false
    /**
     * A capacity of Int.MAX_VALUE is the value kotlinx.coroutines uses for an unlimited buffer, so
     * trySend here does not fail for lack of space.
     */
    val eventChannel: Channel<Any> =
        Channel(
            0x7FFFFFFF,
        )
    val flushChannel: Channel<Any> =
        Channel(0x7FFFFFFF)

    /** Registers a JVM shutdown hook for this uploader. */
    init {
        Runtime.getRuntime().addShutdownHook(
            ShutdownHook(this),
        )
    }

    companion object {
        suspend fun processResponse(
            sender: NorlaVoSender,
            eventData: MeasurementType2,
            currentSequenceId: String,
        ) {
            val statusCode = eventData.status
            // Only exactly 200 counts as success. A 204, for example, takes the error branch and
            // increments failureCount.
            if (statusCode == 200) {
                sender.norlaVoDispatchers.session.async(sender.norlaVoDispatchers.storageIODispatcher) {
                    UploadBlock(
                        sender,
                        currentSequenceId,
                    )()
                }.await()
                // These run only after await returns; if the awaited block throws, await rethrows
                // and both updates are skipped.
                sender.lastUploadTime.set(System.currentTimeMillis())
                sender.failureCount.set(0)
            } else {
                sender.logger.error("Error response: $statusCode. Keeping data block for next upload attempt.")
                sender.failureCount.incrementAndGet()
            }
        }
    }
}
