/*
 * Defines a sealed set of outgoing HTTP body kinds: a whole byte array, a channel to read from, a
 * suspend call that writes into a channel, or no body. The base properties default to null or
 * empty headers, and each subclass overrides only those it knows.
 */
package app.http

import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

public sealed class OutgoingContent {
    public open val status: HttpStatusCode? get() = null

    public open val contentType: ContentType? get() = null

    /**
     * Stays null unless a subclass overrides it with a known length.
     */
    public open val contentLength: Long? get() = null

    public open val properties: Headers get() = Headers.Empty

    public abstract class ByteArrayContent : OutgoingContent() {
        public abstract fun bytes(): ByteArray
    }

    public abstract class ReadChannelContent : OutgoingContent() {
        public abstract fun readFrom(): ByteReadChannel
    }

    public abstract class WriteChannelContent : OutgoingContent() {
        public abstract suspend fun writeTo(channel: ByteWriteChannel)
    }

    public abstract class NoContent : OutgoingContent()
}
