/*
 * Reads each response body in full, gunzips it and passes a new channel on. The container goes
 * through unchanged when the request opted out and the status is a success, when the body is not a
 * byte channel, or when the platform is iOS.
 */
package app.auth

import com.elberix.evrivel.quicktrialscore.Platform
import com.elberix.evrivel.quicktrialscore.platform
import io.ktor.client.call.HttpClientCall
import io.ktor.client.statement.HttpResponseContainer
import io.ktor.http.isSuccess
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray

internal class DecompressResponseHandler(
    private val compressor: Gzip?,
) {

    suspend fun createContinuation(
        pipeline: PipelineContext<HttpResponseContainer, HttpClientCall>,
        context: HttpResponseContainer,
    ) {
        // Only a successful answer is left raw for its own decoder; an error answer (a 400's
        // validation errors) is decompressed for the response validator.
        val skipDecompression = (pipeline.context.request.attributes.getOrNull(skipResponseDecompressionKey) ?: false) &&
            pipeline.context.response.status.isSuccess()
        if (skipDecompression) {
            pipeline.proceedWith(context); return
        }

        val channel = context.response as? ByteReadChannel
        if (channel == null || platform == Platform.IOS) {
            pipeline.proceedWith(context); return
        }

        // This buffers the whole body in memory and consumes the original channel, so a new
        // channel has to be built below.
        val srcBytes = channel.readRemaining().readByteArray()
        val uncompressedBytes = compressor?.decompress(srcBytes)

        // When decompression returns null, as it does for a body that is not gzip, the bytes that
        // were read are passed on as they are.
        val newChannel = ByteReadChannel(uncompressedBytes ?: srcBytes)
        pipeline.proceedWith(HttpResponseContainer(context.expectedType, newChannel))
    }
}
