package app.io

import app.io.core.Buffer
import app.io.core.Sink
import app.io.core.Source

/**
 * Create new buffer
 */
fun newBuffer(): Sink {
    // Returned as a Sink, so callers see only the Sink interface.
    return Buffer()
}

/**
 * Exposes the bytes buffered by this sink as a [Source].
 */
val Sink.buffer: Source
    get() = buffer

/**
 * Buffer's current size
 */
val Sink.bufferSize: Int get(){
// The Long size is narrowed with toInt and wraps above Int.MAX_VALUE.
return buffer.size.toInt()
}
/**
 * Write contents of the specified [buffer] taking [start] and [length].
 * [start] is relative to the bytes array start
 */
fun Sink.writeBytes(buffer: ByteArray, start: Int = 0, length: Int = buffer.size - start) {
    // Passes start plus length. For example, start 2 and length 3 pass 5.
    write(buffer, start, length+start)
}
