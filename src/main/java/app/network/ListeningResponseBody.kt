package app.network

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * Response body that reports download progress to [listener] while the body is read. A response
 * without a body reads as an empty one.
 */
class ListeningResponseBody(
    private val body: ResponseBody?,
    private val listener: Listener?
) : ResponseBody() {

    fun interface Listener {
        /** total is -1 when the server sent no content length. */
        fun onProgress(received: Long, total: Long)
    }

    private val source: BufferedSource by lazy {
        object : ForwardingSource(body?.source() ?: Buffer()) {
            private var received = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                // -1 marks the end of the body; it adds nothing to the count.
                if (read != -1L) received += read
                listener?.onProgress(received, contentLength())
                return read
            }
        }.buffer()
    }

    override fun contentType(): MediaType? = body?.contentType()

    override fun contentLength(): Long = body?.contentLength() ?: 0L

    override fun source(): BufferedSource = source
}
