package media.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.util.LruCache;

import media.encoder.CodecException;
import media.encoder.CodecSource;

import java.io.IOException;

/**
 * Creates {@link MediaCodec} encoders and looks up {@link MediaCodecInfo} instances for a {@link CodecSource}.
 */
public abstract class MediaCodecs {

    /**
     * At most 10 mime types are kept. An evicted entry is rebuilt by creating an encoder on the
     * next lookup.
     */
    private static final LruCache<String, MediaCodecInfo> codecInfoCache = new LruCache<>(10);

    /**
     * Creates an encoder, based on the provided {@code input}.
     * This method will delegate to {@link #createEncoderByType(String)}.
     *
     * @param input The {@link CodecSource} for which an encoder should be created.
     * @return an instance of {@link MediaCodec}.
     *
     * @throws CodecException if no encoder can be created for the mime type of {@code input}.
     */
    public static MediaCodec createEncoder(CodecSource input) throws CodecException {
        return createEncoderByType(input.getMimeType());
    }

    private static MediaCodec createEncoderByType(String mimeType) throws CodecException {
        try {
            return MediaCodec.createEncoderByType(mimeType);
        } catch (IOException | IllegalArgumentException e) {
            throw new CodecException(e);
        }
    }

    /**
     * Returns the codec info of an encoder for the mime type of {@code input}, cached per mime type.
     */
    public static MediaCodecInfo getCodecInfo(CodecSource input) throws CodecException {
        String mimeType = input.getMimeType();
        MediaCodec c = null;
        MediaCodecInfo result;
        // The lock covers only cache access. Two threads may both create an encoder for the same
        // type, and the later put replaces the earlier one.
        synchronized (codecInfoCache) {
            result = codecInfoCache.get(mimeType);
        }
        if (result != null) {
            return result;
        }
        try {
            c = createEncoderByType(mimeType);
            result = c.getCodecInfo();
            synchronized (codecInfoCache) {
                codecInfoCache.put(mimeType, result);
            }
            return result;
        } finally {
            // The encoder exists only to read its info. It is released even when getCodecInfo
            // throws.
            if (c != null) {
                c.release();
            }
        }
    }
}
