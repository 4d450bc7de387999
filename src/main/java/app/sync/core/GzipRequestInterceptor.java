package app.sync.core;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// Gzips the body of every request that does not carry a Content-Encoding
// header yet. The compressed payload is buffered in memory so that its
// length is known before the request is sent.
public class GzipRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        // Bodyless requests and ones that already declare an encoding pass through unchanged, so a
        // body is never gzipped twice.
        if (original.body() == null || original.header("Content-Encoding") != null) {
            return chain.proceed(original);
        }

        // Compress while writing, then buffer the compressed bytes.
        RequestBody gzBody = gzipBody(streamingGzipBody(original.body()));

        // Keeps the method and the other headers; only the encoding header and the body change.
        Request compressed = original.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(original.method(), gzBody)
                .build();
        return chain.proceed(compressed);
    }

    // Writes the body into a memory buffer up front so its on-wire size is
    // known. Extra memory alloc for large payloads
    private RequestBody gzipBody(RequestBody original) throws IOException {
        // The whole compressed body is produced here, once, before the request proceeds.
        Buffer compressed = new Buffer();
        original.writeTo(compressed);
        return new RequestBody() {
            @Override public MediaType contentType() { return original.contentType(); }
            // A known length lets the request carry a fixed Content-Length instead of an unknown
            // (-1) one.
            @Override public long contentLength() { return compressed.size(); }
            @Override public void writeTo(BufferedSink sink) throws IOException {
                sink.write(compressed.snapshot());
            }
        };
    }

    // Gzips the body while it is written; the compressed length is unknown.
    private RequestBody streamingGzipBody(RequestBody original) {
        return new RequestBody() {
            @Override public MediaType contentType() { return original.contentType(); }
            // -1 tells OkHttp the length is unknown, which is why intercept wraps this body in
            // gzipBody.
            @Override public long contentLength() { return -1; }
            @Override public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzSink = Okio.buffer(new GzipSink(sink));
                original.writeTo(gzSink);
                // Closing the wrapper before returning makes sure everything written through it
                // has reached sink.
                gzSink.close();
            }
        };
    }
}
