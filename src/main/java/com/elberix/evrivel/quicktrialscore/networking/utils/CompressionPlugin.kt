/*
 * Ktor client plugin that gzips opted-in request bodies on send and, on platforms other than iOS,
 * runs raw response bodies through decompression before the Transform phase, both using the
 * configured compressor. Callers opt in with requestCompressionRequired, which sets the attribute
 * the Send hook reads. A null compressor or a null result leaves the body unchanged.
 */
package com.elberix.evrivel.quicktrialscore.networking.utils

import com.elberix.evrivel.quicktrialscore.Platform
import com.elberix.evrivel.quicktrialscore.platform
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponseContainer
import io.ktor.client.statement.HttpResponsePipeline
import io.ktor.http.HttpHeaders
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.OutgoingContent
import io.ktor.util.AttributeKey
import io.ktor.util.pipeline.PipelinePhase
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining

val CompressionPlugin: ClientPlugin<CompressionPluginConfig> = createClientPlugin(
    "CompressionPlugin",
    createConfiguration = { CompressionPluginConfig() }
) {
    val compressor = pluginConfig.compressor

    // Every request advertises gzip, whether or not its own body gets compressed.
    on(Send) { request ->
        request.headers.append(HttpHeaders.AcceptEncoding, "gzip")

        // A missing attribute counts as false, so requests go uncompressed unless opted in.
        val requestNeedsCompression =
            request.attributes.getOrNull(RequestCompressionRequiredAttribute) ?: false

        val originalContent = request.body
        // Only in-memory byte bodies are compressed; other content passes through even when opted
        // in.
        if (originalContent is OutgoingContent.ByteArrayContent && requestNeedsCompression) {
            val contentType = originalContent.contentType
            val byteArray = originalContent.bytes()

            val compressedByteArray = compressor?.compress(byteArray)
            val compressedByteArrayContent =
                compressedByteArray?.let { ByteArrayContent(it, contentType) }
            // Content-Encoding is added only when compression produced bytes, so the header never
            // labels an unchanged body.
            if (compressedByteArrayContent != null) {
                request.headers.append(HttpHeaders.ContentEncoding, "gzip")
                request.setBody(compressedByteArrayContent)
            }
        }

        proceed(request)
    }

    // Inserting this phase before Transform lets the body be swapped before it is converted to the
    // expected type.
    val phase = PipelinePhase("beforeTransform")
    client.responsePipeline.insertPhaseBefore(HttpResponsePipeline.Phases.Transform, phase)

    client.responsePipeline.intercept(phase) {
        val byteReadChannel = it.response as? ByteReadChannel ?: run {
            proceedWith(it)
            return@intercept
        }

        if (platform == Platform.IOS) {
            proceedWith(it)
            return@intercept
        }

        // The channel is drained into memory here, so when decompression yields null the original
        // bytes must be re-wrapped for later phases to read.
        val bytes = byteReadChannel.readRemaining().readBytes()
        val decompressedBytes = compressor?.decompress(bytes)
        val decompressedChannel = ByteReadChannel(decompressedBytes ?: bytes)

        val decompressedResponse = HttpResponseContainer(
            expectedType = it.expectedType,
            response = decompressedChannel
        )

        proceedWith(decompressedResponse)
    }
}

val RequestCompressionRequiredAttribute = AttributeKey<Boolean>("RequestCompressionRequired")

/**
 * Call inside a request builder to opt that request into body compression.
 */
fun HttpRequestBuilder.requestCompressionRequired() {
    attributes.put(RequestCompressionRequiredAttribute, true)
}
