/*
 * Uploads one block of replay nodes and settles the server's answer. sendData returns status 4 for
 * disabled, opted-out or unsampled sessions. Otherwise it takes the session and sequence ids from
 * the last two hyphen-separated parts of uri, sends the nodes, throttles by the response's byte
 * count and returns the response. handleResponse then handles that response: a sample rejection
 * runs SessionNotInSampleBlock, and everything else goes to the inherited processResponse.
 */
package norlavo

import com.amplitude.android.norlavo.a_2
import kotlinx.coroutines.async

internal class NorlaVoSender(
    private val norlaVo: a_2,
    storage: SessionStorage,
    dispatchers: ReplayLauncher,
    logger: DelegatingLogger,
    uploadConfig: BandwidthThrottler,
) : BaseUploader(storage = storage, norlaVoDispatchers = dispatchers, logger = logger, uploadConfig = uploadConfig) {
    fun sendData(
        dataItems: ArrayList<NodeData>,
        uri: String,
    ): MeasurementType2 {
        // The comparison with false means only an explicit false stops the upload here. Both
        // guards run before uri is parsed, so a malformed uri throws only when capture is on.
        if (false == norlaVo.captureEnabled) return MeasurementType2("Session replay is disabled", 4)
        if (norlaVo.optOut) return MeasurementType2("Session is opted out", 4)

        val parts = uri.split("-")
        val n = parts.size
        // For uri abc-42-7 this gives sessionId 42 and sequenceId 7. A uri with no hyphen makes n
        // - 2 equal -1 and throws, and a non-numeric part throws NumberFormatException.
        val sessionId = parts[n - 2].toLong()
        val sequenceId = parts[n - 1].toInt()
        val sampled = norlaVo.sampler.isSampled(sessionId)
        if (false == sampled) return MeasurementType2("Session not in sample", 4)

        norlaVo.norlaVoLogger.log(EventUploadMessage(dataItems))

        if (norlaVo.internalOptions.logPayloads) {
            norlaVo.logger?.debug(norlaVo.prettyGson.toJson(dataItems))
        }

        val eventData =
            norlaVo.norlaVoServer.send(
                serverUrl = norlaVo.getServerUrl(norlaVo.serverZone),
                apiKey = norlaVo.apiKey,
                deviceId = norlaVo.deviceId,
                sessionId = sessionId,
                sequenceId = sequenceId,
                recording = dataItems,
                packageName = norlaVo.context.packageName,
                library = norlaVo.library,
                sampleRate = norlaVo.sampleRate,
            )

        norlaVo.bandwidthThrottler.throttle(eventData.bytes)
        norlaVo.norlaVoLogger.log(
            SessionResponseLog(
                dataItems = dataItems,
                eventData = eventData,
            ),
        )
        return eventData
    }

    suspend fun handleResponse(
        eventData: MeasurementType2,
        currentSequenceId: String,
    ) {
        val responseCode = eventData.status
        // This branch needs both a 4xx status and this exact message. A 403 with any other message
        // falls through to processResponse, which counts it as a failure.
        if (responseCode in 400..499 && eventData.message == "Session Not In Sample") {
            norlaVo.norlaVoLogger.error(SessionRejectedLog)
            norlaVo.norlaVoDispatchers.session.async(norlaVo.norlaVoDispatchers.storageIODispatcher) {
                SessionNotInSampleBlock(
                    norlaVo,
                    currentSequenceId,
                )()
            }.await()
        } else {
            processResponse(this, eventData, currentSequenceId)
        }
    }
}
