/*
 * Builds the client plugin that joins request compression to the Send hook and response
 * decompression to a phase inserted just before the response Transform phase. Both handlers share
 * the one compressor taken from the plugin config's session. The two attribute keys let a single
 * request opt in to compression or opt out of decompression.
 */
package app.auth

import io.ktor.client.plugins.api.ClientPluginBuilder
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponsePipeline
import io.ktor.util.AttributeKey
import io.ktor.util.pipeline.PipelinePhase

val plugin = createClientPlugin(
    name = "CompressionPlugin",
    createConfiguration = PluginConfigFactory,
) { install(this) }

val requestCompressionRequiredKey = AttributeKey<Boolean>("RequestCompressionRequired")
val skipResponseDecompressionKey = AttributeKey<Boolean>("SkipResponseDecompression")

private fun install(pluginBuilder: ClientPluginBuilder<SessionHolder>) {
        val compressor = pluginBuilder.pluginConfig.session

        pluginBuilder.on(Send, CompressRequestHandler("gzip", compressor)::createContinuation)

        val beforeTransform = PipelinePhase("beforeTransform")
        // Because this phase runs before Transform, the body decoders receive decompressed bytes
        // and not raw gzip.
        pluginBuilder.client.responsePipeline.insertPhaseBefore(HttpResponsePipeline.Phases.Transform, beforeTransform)
        pluginBuilder.client.responsePipeline.intercept(
            beforeTransform,
            DecompressResponseHandler(compressor)::createContinuation
        )
    }

fun HttpRequestBuilder.requireRequestCompression() {
    attributes.put(requestCompressionRequiredKey, true)
}

fun HttpRequestBuilder.skipResponseDecompression() {
    attributes.put(skipResponseDecompressionKey, true)
}
