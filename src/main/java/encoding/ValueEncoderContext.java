package encoding;

import java.io.IOException;

/**
 * Adds values without a field descriptor; each call returns a context for chaining.
 */
public interface ValueEncoderContext {
    ValueEncoderContext add(String str) throws IOException;

    ValueEncoderContext add(boolean z) throws IOException;
}
