package app.auth;

import io.ktor.utils.io.ByteReadChannel;
import io.ktor.utils.io.jvm.javaio.BlockingKt;

import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;
import okio.Source;

/**
 * Holds only a static helper and has no instance members.
 */
public abstract class ResponseBodyReader {
    // Buffers the channel's content, wrapping the source first when requested
    public static final BufferedSource readBody(ByteReadChannel byteChannel, boolean wrapped) {
        // The channel is turned into a stream and then a Source before either buffering
        // branch.
        Source readRemaining = Okio.source(BlockingKt.toInputStream(byteChannel, null));
        return wrapped ? Okio.buffer(new GzipSource(readRemaining)) : Okio.buffer(readRemaining);
    }
}
