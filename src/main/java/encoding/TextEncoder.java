/*
 * Encodes an object either to a String or by writing it to a Writer.
 */
package encoding;

import java.io.IOException;
import java.io.Writer;

public interface TextEncoder {
    String encodeToString(Object obj);

    void encodeTo(Object obj, Writer writer) throws IOException;
}
