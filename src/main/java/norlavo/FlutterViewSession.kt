/*
 * A Flutter-view recording session that gets a fresh id from IdGenerator and runs on the main and
 * default dispatchers. It owns a FlutterSessionBridge that uses the session itself as its scope.
 */
package norlavo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

/**
 * A [RecordingSessionBase] that records a Flutter view through a [FlutterSessionBridge].
 */
class FlutterViewSession(storeEvent: StoreEventFunction, logger: DelegatingLogger) : RecordingSessionBase(
    viewId = IdGenerator.nextId(),
    storeEvent = storeEvent,
    logger = logger,
    mainDispatcher = Dispatchers.Main,
    workerDispatcher = Dispatchers.Default,
) {
    /**
     * The bridge gets this session as its scope and the main dispatcher; start() later detaches it
     * from the messenger.
     */
    val channelHandler: FlutterSessionBridge = FlutterSessionBridge(scope = this, mainDispatcher = mainDispatcher)

    override fun start() {
        // The session's coroutine context is cancelled before the processor state and the bridge
        // are reset.
        coroutineContext.cancel()
        eventProcessor.run {
            startTime = System.currentTimeMillis()
            timeOffset = 0L
            fullSnapshotSeen = false
        }
        logger?.debugLazy(FlutterViewSessionStartLog(this))
        // A stop message is sent first; then the bridge's handler is cleared, the channel handler
        // is unregistered and the messenger reference is dropped.
        channelHandler.stop(ChannelMessage.create("stop", null))
        channelHandler.handler = null
        channelHandler.messenger?.setMessageHandler("com.amplitude.norlavo", null)
        channelHandler.messenger = null
    }

    override val name: String
        get() = "FlutterView"
}
