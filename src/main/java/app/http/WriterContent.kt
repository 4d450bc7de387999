/*
 * Streams outgoing content by running a caller-supplied suspend lambda with the target channel as
 * its receiver.
 */
package app.http

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteWriteChannel

public class WriterContent(
    private val body: (suspend ByteWriteChannel.() -> Unit),
    override val contentType: ContentType?,
    override val status: HttpStatusCode? = null,
    override val contentLength: Long? = null
) : OutgoingContent.WriteChannelContent() {
    /**
     * Each call runs the body again; nothing is buffered here.
     */
    override suspend fun writeTo(channel: ByteWriteChannel) {
        body(channel)
    }
}
