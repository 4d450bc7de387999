/*
 * An OkHttp request body that streams either an in-memory byte array or a file to the network sink
 * in chunks of at most 2048 bytes, flushing after every chunk and telling an optional listener how
 * many bytes have been sent out of the total. Each constructor sets one of the two sources, and
 * contentLength and writeTo both branch on which one is non-null, checking the byte array first.
 */
package com.belvania.fieldtrials.utils.http;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {

    private final UploadProgressListener listener;
    private final MediaType contentType;
    private final byte[] content;
    private final File fileContent;

    public interface UploadProgressListener {
        void onProgress(long sent, long total);
    }

    public ProgressRequestBody(MediaType contentType, String content, UploadProgressListener listener) {
        this.contentType = contentType;
        // The string is encoded with the charset named in the media type, falling back to UTF-8
        // when the type names none.
        this.content = content.getBytes(contentType.charset(StandardCharsets.UTF_8));
        this.fileContent = null;
        this.listener = listener;
    }

    public ProgressRequestBody(byte[] content, UploadProgressListener listener) {
        // Delegates with a null media type, so contentType returns null for bodies built this way.
        this(null, content, listener);
    }

    public ProgressRequestBody(MediaType contentType, byte[] content, UploadProgressListener listener) {
        this.contentType = contentType;
        this.content = content;
        this.fileContent = null;
        this.listener = listener;
    }

    public ProgressRequestBody(MediaType contentType, File file, UploadProgressListener listener) {
        this.contentType = contentType;
        this.content = null;
        this.fileContent = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() throws IOException {
        if (content != null) {
            return content.length;
        } else if (fileContent != null) {
            return fileContent.length();
        } else {
            return 0;
        }
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        int uploaded = 0;
        int bufferSize = 2048;
        if (content != null) {
            while (uploaded < content.length) {
                // Chunk size is the smaller of 2048 and the bytes left; for 5000 bytes the chunks
                // are 2048, 2048 and 904, and the listener sees 2048, 4096 and 5000 of 5000. An
                // empty array writes nothing and reports nothing.
                int toUpload = Math.min(uploaded + bufferSize, content.length) - uploaded;
                sink.write(content, uploaded, toUpload);
                sink.flush();
                uploaded += toUpload;
                if (listener != null) {
                    listener.onProgress(uploaded, content.length);
                }
            }
        } else if (fileContent != null) {
            Source source = Okio.source(new FileInputStream(fileContent));
            try {
                while (uploaded < fileContent.length()) {
                    int toUpload = (int) (Math.min(uploaded + bufferSize, fileContent.length()) - uploaded);
                    sink.write(source, toUpload);
                    sink.flush();
                    uploaded += toUpload;
                    if (listener != null) {
                        listener.onProgress(uploaded, fileContent.length());
                    }
                }
            } finally {
                // Closing in finally releases the file stream even when a write to the sink
                // throws.
                source.close();
            }
        }
    }

}
