/*
 * Forwards a java.nio ByteBuffer to the core write extension for Sink.
 */
package app.io

import app.io.core.Sink
import app.io.core.write
import java.nio.ByteBuffer

fun Sink.writeByteBuffer(bb: ByteBuffer) {
    write(bb)
}
