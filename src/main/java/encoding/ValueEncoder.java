/*
 * A single encode call taking a value and a context object; it may throw IOException.
 */
package encoding;

import java.io.IOException;

public interface ValueEncoder {
    void encode(Object obj, Object context) throws IOException;
}
