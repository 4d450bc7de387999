package app.auth;

import io.ktor.utils.io.g_2;

import streams.ByteSource;
import streams.ByteSourceWrapper;
import streams.Streams;

import channels.ChannelReader;

import coroutines.Continuation;

/**
 * Holds only a static helper and has no instance members.
 */
public abstract class ResponseBodyReader {
    // Buffers the channel's content, wrapping the source first when requested
    public static final Object readBody(g_2 byteChannel, boolean wrapped, Continuation continuation) {
        // The channel is turned into a stream and then a ByteSource before either buffering
        // branch.
        ByteSource readRemaining = Streams.source(ChannelReader.toStream(byteChannel, null, 1, null));
        return wrapped ? Streams.buffer(new ByteSourceWrapper(readRemaining)) : Streams.buffer(readRemaining);
    }
}
